/*
 * Shows an indeterminate horizontal bar while a page loads. The setUrl overloads take the
 * arguments of WebViewClient's onPageStarted, onPageFinished and onReceivedError; the started form
 * shows the bar, the other two hide it.
 */
package com.telbenex.launcher.theme.base.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.widget.ProgressBar;

/**
 * Thin indeterminate bar that shows while a page loads.
 */
public class KProgressBar extends ProgressBar {

	public KProgressBar(Context context, AttributeSet attrs) {
		// The horizontal style attribute gives a thin bar instead of the default spinning circle.
		super(context, attrs, android.R.attr.progressBarStyleHorizontal);
		setIndeterminate(true);
	}

	// A load begins; null resets the bar.
	public void setUrl(String url) {
		setVisibility(url == null ? GONE : VISIBLE);
	}

	public void setUrl(WebView view, String url, Bitmap favicon) {
		setVisibility(VISIBLE);
	}

	public void setUrl(WebView view, String url) {
		setVisibility(GONE);
	}

	public void setUrl(WebView view, int errorCode, String description, String failingUrl) {
		setVisibility(GONE);
	}
}
