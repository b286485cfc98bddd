/*
 * Draws a splash loading screen: a filled circle, a white ring that sweeps clockwise from the top
 * as progress grows, the app logo centred in the circle, a percentage, and a step label under it.
 * Progress runs in two phases that share the progress field. The intro animates from 0 to 0.7 on
 * first attach, and a second animator runs from 0.7 to 1.0 and fires the completion listener when
 * it ends. When EuropeUnionUtils.isEuropeUnion is true and no agreement is stored, an agreement
 * dialog appears after the intro, and the second phase starts only once the user agrees or
 * dismisses it; otherwise the host starts it through startProgress.
 */
package com.telbenex.launcher.theme;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.RelativeLayout;

import com.telbenex.launcher.cmbase.utils.EuropeUnionUtils;
import com.telbenex.launcher.theme.base.R;
import com.telbenex.launcher.theme.base.view.AgreementDialog;

public class LoadingProgressView extends RelativeLayout {
	
	/**
	 * Field initializers run after the RelativeLayout constructor returns and before initDrawing,
	 * so getResources is usable here and initDrawing can set currentLabel from stepText1.
	 */
	private final String stepText1 = getResources().getString(R.string.loading_step1);
	private final String stepText2 = getResources().getString(R.string.loading_step2);
	private final String stepText3 = getResources().getString(R.string.loading_step3);
	private ValueAnimator introAnimator;
	private ValueAnimator progressAnimator;
	private RectF circleBounds;
	private OnCompleteListener completeListener;
	private AgreementDialog.AgreementListener agreeListener;
	private Paint ringPaint;
	private Paint fillPaint;
	private Bitmap logoBitmap;
	private Paint percentTextPaint;
	private Paint loadingTextPaint;
	private String currentLabel;
	private AgreementDialog agreementDialog;

	/**
	 * initDrawing recomputes this value: it is true only when isEuropeUnion holds and the stored
	 * isAgreeEuropeUnionProtocol flag is false.
	 */
	private boolean showAgreement = true; // 是否显示协议弹框
	private boolean agreed = false; // 是否已点击agree
	/**
	 * Both dialog callbacks and startProgress can reach startProgressAnimation, so only the first
	 * call builds the second animator.
	 */
	private boolean progressStarted = false; // 避免重复执行startProgressAnimation
	/**
	 * Fraction from 0 to 1 read by drawProgress: the intro ends at 0.7 and the second phase ends
	 * at 1.0.
	 */
	private float progress = 0.0f;

	public LoadingProgressView(Context context) {
		this(context, null);
	}

	public LoadingProgressView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LoadingProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initDrawing();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// A view can be attached again after a detach, and this check keeps the intro, and the
		// dialog shown at its end, from running a second time.
		if (introAnimator == null) {
			startIntroAnimation();
		}
	}

	/**
	 * Circle bounds come from display metrics, not from this view's size. The circle is centred
	 * horizontally, and the whole block of circle, percent line and label line is centred
	 * vertically. Example: a 300 px diameter on a 1080 px wide screen gives left 540 - 150 = 390
	 * and right 690. A 600 px block on a 1920 px tall screen gives top 960 - 300 = 660 and bottom
	 * 960.
	 */
	private void initDrawing() {
		SharedPreferences sharedPreferences = getContext().getSharedPreferences(
				"isFirstLauncher", Context.MODE_PRIVATE);
		showAgreement = EuropeUnionUtils.isEuropeUnion(getContext()) && !sharedPreferences.getBoolean(
				"isAgreeEuropeUnionProtocol", false);
		agreed = sharedPreferences.getBoolean(
				"isAgreeEuropeUnionProtocol", false);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		int circleLeft = screenWidth / 2 - (int) (getResources().getDimension(com.purple.neon.night.street.man.R.dimen.circle_diameter) + 0.5f) / 2;
		// The dialog is only built here; the intro's end listener shows it.
		if (showAgreement) {
			showAgreementDialog();
		}
		// This sum must match the offsets drawProgress adds below the circle, or the block will no
		// longer be centred.
		float space = getResources().getDimension(com.purple.neon.night.street.man.R.dimen.circle_diameter) + getResources().getDimension(com.purple.neon.night.street.man.R.dimen.progress_text_margin_top) + getResources().getDimension(com.purple.neon.night.street.man.R.dimen.progress_text_height)
				+ getResources().getDimension(com.purple.neon.night.street.man.R.dimen.loading_text_margin_top) + getResources().getDimension(com.purple.neon.night.street.man.R.dimen.loading_text_height);
		int circleTop = screenHeight / 2 - (int) (space + 0.5f) / 2;
		int circleRight = screenWidth / 2 + (int) (getResources().getDimension(com.purple.neon.night.street.man.R.dimen.circle_diameter) + 0.5f) / 2;
		int circleBottom = circleTop + (int) (getResources().getDimension(com.purple.neon.night.street.man.R.dimen.circle_diameter) + 0.5f);
		circleBounds = new RectF(circleLeft, circleTop, circleRight, circleBottom);
		this.setBackgroundResource(com.purple.neon.night.street.man.R.drawable.blur_wallpaper);
		ringPaint = new Paint();
		ringPaint.setAntiAlias(true);
		ringPaint.setStrokeWidth(getResources().getDimension(com.purple.neon.night.street.man.R.dimen.stroke_width));
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setColor(getResources().getColor(com.purple.neon.night.street.man.R.color.full_white));
		fillPaint = new Paint();
		fillPaint.setAntiAlias(true);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(getResources().getColor(com.purple.neon.night.street.man.R.color.inner_circle_bg));
		logoBitmap = BitmapFactory.decodeResource(getResources(), com.purple.neon.night.street.man.R.drawable.ic_launcher);
		currentLabel = stepText1;
		percentTextPaint = new Paint();
		percentTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
		percentTextPaint.setAntiAlias(true);
		percentTextPaint.setTextSize(getResources().getDimension(com.purple.neon.night.street.man.R.dimen.progress_text_size));
		percentTextPaint.setColor(getResources().getColor(com.purple.neon.night.street.man.R.color.full_white));
		loadingTextPaint = new Paint();
		loadingTextPaint.setAntiAlias(true);
		loadingTextPaint.setTextSize(getResources().getDimension(com.purple.neon.night.street.man.R.dimen.loading_text_size));
		loadingTextPaint.setColor(getResources().getColor(com.purple.neon.night.street.man.R.color.full_white));
	}

	private void showAgreementDialog() {
		agreementDialog = new AgreementDialog(getContext());
		agreementDialog.setLogo(com.purple.neon.night.street.man.R.drawable.ic_launcher, getContext().getString(com.purple.neon.night.street.man.R.string.app_name));
		// Both callbacks lead to the second phase. onAgree sets agreed first, which gives 5000 ms
		// and the stepText3 label. A dismiss without agreeing gives 300 ms and stepText2.
		agreementDialog.setAgreementListener(new AgreementDialog.AgreementListener() {
			@Override
			public void onAgree() {
				if (agreeListener != null) {
					agreeListener.onAgree();
				}
				agreed = true;
				startProgressAnimation();
			}

			@Override
			public void onDismiss() {
				startProgressAnimation();
			}
		});
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// 绘制内圆
		canvas.drawArc(circleBounds, 0, 360, false, fillPaint);
		
		// 绘制白色外圈ring
		drawProgress(canvas);
	}

	private void drawProgress(Canvas canvas) {
		// The sweep starts at -90 degrees, which is 12 o'clock, so at the intro's end of 0.7 the
		// ring covers 252 degrees.
		float angle = progress * 360.0f;
		// 绘制进度外圈
		canvas.drawArc(circleBounds, -90.0f, angle, false, ringPaint);
		// 绘制LOGO
		int logoLeft = (int)(circleBounds.left + (circleBounds.right - circleBounds.left - logoBitmap.getWidth()) / 2);
		// The logo is centred in the circle's bounds; a 120 px bitmap in 300 px bounds sits 90 px
		// in from each edge.
		int logoTop = (int)(circleBounds.top + (circleBounds.bottom - circleBounds.top - logoBitmap.getHeight()) / 2);
        canvas.drawBitmap(logoBitmap, logoLeft, logoTop, null);
        // 绘制进度文字
        String percentString = (int)(progress * 100.0f) + "%";
        // The int cast truncates, so 0.856 shows "85%". The text is centred on the view's width,
        // not on the screen's width used for the circle.
        float textLength = percentTextPaint.measureText(percentString);
        float textStartX = (getWidth() - textLength) / 2;
  		// drawText takes a baseline, so the percent text's bottom sits at circle bottom plus
  		// margin plus text height.
  		float textStartY = circleBounds.top + getResources().getDimension(com.purple.neon.night.street.man.R.dimen.circle_diameter) + getResources().getDimension(com.purple.neon.night.street.man.R.dimen.progress_text_margin_top) + getResources().getDimension(com.purple.neon.night.street.man.R.dimen.progress_text_height);
  		canvas.drawText(percentString, textStartX, textStartY, percentTextPaint);
		
        // 绘制进度动作文字
 		float loadingTextStartY = circleBounds.top + getResources().getDimension(com.purple.neon.night.street.man.R.dimen.circle_diameter) + getResources().getDimension(com.purple.neon.night.street.man.R.dimen.progress_text_margin_top) + getResources().getDimension(com.purple.neon.night.street.man.R.dimen.progress_text_height) +
 				getResources().getDimension(com.purple.neon.night.street.man.R.dimen.loading_text_margin_top) + getResources().getDimension(com.purple.neon.night.street.man.R.dimen.loading_text_height);
 		// The label's baseline is the bottom of the block that initDrawing centred.
 		float loadingTextLength = loadingTextPaint.measureText(currentLabel);
 		float loadingTextStartX = (getWidth() - loadingTextLength) / 2;
 		canvas.drawText(currentLabel, loadingTextStartX, loadingTextStartY, loadingTextPaint);
	}

	/**
	 * For 500 ms each frame copies the animated value into progress, sets stepText1 and redraws.
	 * When the intro ends, the dialog is activated and shown if showAgreement is set.
	 */
	private void startIntroAnimation() {
		introAnimator = ValueAnimator.ofFloat(0.0f, 0.7f);
		introAnimator.setDuration(500);
		introAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				if (showAgreement) {
					agreementDialog.setActive(true);
					agreementDialog.show();
				}
			}
		});
		introAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator updatedAnimation) {
				progress = (float) updatedAnimation.getAnimatedValue();
				currentLabel = stepText1;
				invalidate();
			}
		});
		introAnimator.start();
	}

	/**
	 * With no dialog, this stores the listener and starts the second phase. After the user agreed,
	 * while that 5000 ms animator is running, it jumps to its final 5000 ms mark and calls the
	 * given listener directly. While the dialog is still waiting for an answer, the call does
	 * nothing and the listener is not kept.
	 */
	public void startProgress(OnCompleteListener listener) {
		if (!showAgreement) {
			completeListener = listener;
			startProgressAnimation();
		} else if (agreed) {
			// 如果正在等待agreed状态，进度播完
			if (progressAnimator != null && progressAnimator.isRunning()) {
				progressAnimator.setCurrentPlayTime(5000);
				if (listener != null) {
					listener.onComplete();
				}
			}
		}
	}

	/**
	 * The duration depends on agreed at call time: 5000 ms after an agree, 300 ms otherwise,
	 * including the case with no dialog for a user who has not agreed.
	 */
	private void startProgressAnimation() {
		if (!progressStarted) {
			progressStarted = true;
			progressAnimator = ValueAnimator.ofFloat(0.7f, 1.0f);
			if (agreed) {
				progressAnimator.setDuration(5000);
			} else {
				progressAnimator.setDuration(300);
			}
			progressAnimator.start();
			// The update listener is added right after start(), so it still receives the frame
			// updates.
			progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				public void onAnimationUpdate(ValueAnimator updatedAnimation) {
					progress = (float) updatedAnimation.getAnimatedValue();
					if (agreed || !EuropeUnionUtils.isEuropeUnion(getContext())) {
						// 已点击agree或非欧盟国家
						currentLabel = stepText3;
	            	} else {
	            		// 欧盟国家未点击agree直接进入
	            		currentLabel = stepText2;
	            	}
					invalidate();
				}
			});
			progressAnimator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					// completeListener is read when the animation ends, so setOnCompleteListener
					// works as long as it is called before then.
					if (completeListener != null) {
						completeListener.onComplete();
					}
				}
			});
		}
	}
	
	/**
	 * Returns false when an open dialog took the back press, and true in every other case.
	 */
	public boolean handleBackPress() {
		if (showAgreement) {
			if (agreementDialog != null && agreementDialog.isShowing()) {
				agreementDialog.onBackPressed();
				return false;
			}
			return true;
		} else {
			return true;
		}
	}

	public void setAgreeListener(AgreementDialog.AgreementListener listener) {
		agreeListener = listener;
	}
	
	public void setOnCompleteListener(OnCompleteListener listener) {
		this.completeListener = listener;
	}

	public interface OnCompleteListener {
		public void onComplete();
	}
}
