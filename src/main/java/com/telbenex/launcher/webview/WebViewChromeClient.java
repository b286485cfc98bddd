package com.telbenex.launcher.webview;

import android.webkit.WebChromeClient;

/**
 * The WebView's chrome client; WebChromeClient's defaults serve the web page.
 */
public class WebViewChromeClient extends WebChromeClient {
}
