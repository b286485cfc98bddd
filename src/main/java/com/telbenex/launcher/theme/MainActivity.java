package com.telbenex.launcher.theme;

import android.app.Activity;
import android.os.Bundle;

/**
 * The app's launcher activity: shows the loading screen and closes when it completes.
 */
public class MainActivity extends Activity {
	private LoadingProgressView loadingView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadingView = new LoadingProgressView(this);
		final LoadingProgressView.OnCompleteListener listener = new LoadingProgressView.OnCompleteListener() {
			@Override
			public void onComplete() {
				finish();
			}
		};
		loadingView.setOnCompleteListener(listener);
		setContentView(loadingView);
		// The intro runs 500 ms; the second phase follows it.
		loadingView.postDelayed(new Runnable() {
			@Override
			public void run() {
				loadingView.startProgress(listener);
			}
		}, 500);
	}

	@Override
	public void onBackPressed() {
		if (loadingView.handleBackPress()) {
			super.onBackPressed();
		}
	}
}
