/*
 * A dialog that saves consent under "isAgreeEuropeUnionProtocol" in the "isFirstLauncher"
 * preferences and reports how it closed. Callers set a listener, call setActive(true) and then
 * show it. The agree click clears the flag before calling dismiss(), so the dismiss listener that
 * runs next finds it false and stays silent.
 */
package com.telbenex.launcher.theme.base.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.telbenex.launcher.theme.base.R;

/**
 * The EU agreement dialog. Agree remembers the agreement in the preferences that
 * LoadingProgressView reads; any other closing is a dismiss. While active it reports one closing
 * to its listener.
 */
public class AgreementDialog extends Dialog {
	private AgreementListener agreementListener;
	/**
	 * Whichever path reports first clears this flag, so one activation yields one callback. While
	 * false, both paths report nothing.
	 */
	private boolean active = false;

	public AgreementDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.agreement_dialog);
		findViewById(R.id.agree_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The preference is written on every agree click, even when the dialog is
				// inactive. apply() updates the in-memory value at once, so a read that follows
				// sees true.
				getContext().getSharedPreferences("isFirstLauncher", Context.MODE_PRIVATE).edit()
						.putBoolean("isAgreeEuropeUnionProtocol", true).apply();
				// agreementListener is called without a null check, so setAgreementListener must
				// come before setActive(true).
				if (active) {
					active = false;
					agreementListener.onAgree();
				}
				// This runs after active is cleared, so the dismiss listener does not report a
				// second closing.
				dismiss();
			}
		});
		// Runs on every dismissal: back, cancel, touch outside, or dismiss() from other code.
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (active) {
					active = false;
					agreementListener.onDismiss();
				}
			}
		});
	}

	public void setLogo(int drawableRes, String appName) {
		((ImageView) findViewById(R.id.agreement_logo)).setImageResource(drawableRes);
		((TextView) findViewById(R.id.agreement_app_name)).setText(appName);
	}

	public void setAgreementListener(AgreementListener listener) {
		agreementListener = listener;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public interface AgreementListener {
		public void onAgree();

		public void onDismiss();
	}
}
