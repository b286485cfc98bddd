/*
 * A bar built in code, centred vertically, holding a back Button as child 0 and a title TextView
 * as child 1. Callers that look children up by index rely on that order. A back click is passed on
 * to the listener, if one is set.
 */
package com.telbenex.launcher.theme.base.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telbenex.launcher.theme.base.R;

/**
 * Title bar: a back button and the page title.
 */
public class KTitle extends LinearLayout {
	private final TextView titleView;
	private OnBackListener onBackListener;

	public KTitle(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER_VERTICAL);
		Button backButton = new Button(context);
		backButton.setText(R.string.back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// With no listener set, clicking back does nothing.
				if (onBackListener != null) {
					onBackListener.onBackClicked();
				}
			}
		});
		addView(backButton);
		titleView = new TextView(context);
		addView(titleView);
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}

	public void setonBackListener(OnBackListener listener) {
		onBackListener = listener;
	}

	public interface OnBackListener {
		public void onBackClicked();
	}
}
