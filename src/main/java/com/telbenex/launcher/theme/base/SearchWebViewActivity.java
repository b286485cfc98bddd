/*
 * Shows a single web page: the "url" extra is loaded into a WebView, the title bar appears only
 * when a "title" extra is given, and WebViewClient callbacks feed a KProgressBar. A load error
 * swaps the WebView for an error page whose refresh button reloads it. Back first walks the
 * WebView history, then the fallback URL if one is set, then closes. The WebView is detached and
 * destroyed in onDestroy.
 */
package com.telbenex.launcher.theme.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import com.telbenex.launcher.theme.base.view.KProgressBar;
import com.telbenex.launcher.theme.base.view.KTitle;

import java.io.File;

public class SearchWebViewActivity
extends Activity implements KTitle.OnBackListener{
    private WebView webView;
    private FrameLayout webContainer;
    private KTitle titleBar;
    private View errorPage;
    private boolean fromNotification = false;
    private KProgressBar progressBar;
    private HomeKeyReceiver homeKeyReceiver;
    private boolean checkSsl = true;
    private IntentFilter closeDialogFilter;
    /**
     * Set in onPageStarted and compared with fallbackUrl when back is pressed.
     */
    private String currentUrl = "";
    /**
     * Set when a page finishes; zero means no timing is in progress.
     */
    private long timerStartMillis = 0;
    
    //出错
    private boolean errorOccurred = false;
    private boolean finishRequested = false;
    
    private static String lastUrl;
    
    private String fallbackUrl = "";
    //标记当前是否是回退状态，为了防止一直回退来回加载fallbackUrl
    private boolean returningToFallback = false;
    
    /**
     * The title bar's back button closes the activity directly instead of stepping through the
     * WebView history.
     */
    @Override
    public void onBackClicked() {
    	closeActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_webview_activity);
        // All views and the progress bar must be looked up before loadPage, which uses both.
        initTitle();
        initProgressBar();
        initViews();

        homeKeyReceiver = new HomeKeyReceiver();
        closeDialogFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);

        String url = getIntent().getStringExtra("url");
        
        fromNotification = getIntent().getBooleanExtra("from_notification", false);
        checkSsl = getIntent().getBooleanExtra("check_ssl",true);
        
        // A missing "url" extra leaves the WebView empty.
        loadPage(url);
    }
    
    
    /**
     * The back listener is only attached when the title bar is visible.
     */
    private void initTitle() {
		titleBar = findViewById(R.id.k_title);
		String title = getIntent().getStringExtra("title");
		if(!TextUtils.isEmpty(title)){
			titleBar.setTitle(title);
			titleBar.setonBackListener(this);
		}else{
			titleBar.setVisibility(View.GONE);
		}
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    }
    
    private void setupWebSettings(){
        webView.setHorizontalScrollbarOverlay(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setHorizontalScrollbarOverlay(false);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        WebSettings webSettings = webView.getSettings();

        // Enable JavaScript
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        //设置支持缩放
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDisplayZoomControls(false);
        
        // Below API 17 page script can reach any public method of a bridge object by reflection.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            webView.addJavascriptInterface(new Object(), "AndroidWebview");
        }

        // New DB for 4.4
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            webSettings.setDatabasePath(getCacheDir() + "/databases");
        }

        // On API 17 and up, pages loaded from file URLs may not read other files or other origins.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }

        // Geolocation service
        File dir = getFilesDir();
        // The geolocation database path is set only when the files directory exists.
        if (dir != null && dir.exists()) {
            webSettings.setGeolocationDatabasePath(dir.getAbsolutePath());
        }
        
    }
    
    private void initViews() {
    	webContainer = findViewById(R.id.search_frame_layout);
        webView = findViewById(R.id.search_webview);
        errorPage = findViewById(R.id.search_webview_error_page);

        Button refresh_btn = errorPage.findViewById(R.id.refresh_button);
        // The refresh button is optional in the error layout, hence the null check.
        if (refresh_btn != null) {
            refresh_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    retryLoad();
                }
            });
        }

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                    String contentDisposition, String mimetype,
                    long contentLength) {
            	// Downloads are handed off as an ACTION_VIEW intent for the URL instead of being
            	// fetched here.
            	Intent downloadIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(downloadIntent);
                } catch (Exception e) {
                }
            }
        });

        setupWebSettings();
        
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView follow links itself, inside this activity.
                return false;
            }
            
            @Override
	        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            	super.onPageStarted(view, url, favicon);
            	currentUrl = url;
            	progressBar.setUrl(view, url, favicon);
            	errorOccurred = false;
	        }

	          @Override
          public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
              // The page body is emptied by script and loading stops before the error page
              // replaces the WebView.
              view.loadUrl("javascript:document.body.innerHTML=\"\"");
              view.stopLoading();
              progressBar.setUrl(view, errorCode, description, failingUrl);
	        	errorPage.setVisibility(View.VISIBLE);
	        	webView.setVisibility(View.GONE);
	        	errorOccurred = true;
	         }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Each finished page restarts the timer.
                timerStartMillis = System.currentTimeMillis();
                progressBar.setUrl(view, url);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // ssl 校验不通过时不继续加载
            }
        });
        
        webView.setWebChromeClient(new com.telbenex.launcher.webview.WebViewChromeClient());
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Only a running timer is restarted; zero stays zero.
        if (timerStartMillis != 0) {
            timerStartMillis = System.currentTimeMillis();
        }
        webView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        logStayDuration();
        webView.onPause();
    }

    private void logStayDuration() {
        if (timerStartMillis != 0) {
            long stayTime = (System.currentTimeMillis() - timerStartMillis)/1000;
            // Resetting to zero stops onResume from restarting the timer until another page
            // finishes.
            timerStartMillis = 0;
        }
    }

    @Override
    public void onBackPressed(){
    	//如果点击返回按钮时，判断是否是设置了回退页，如果是切是回退状态就关闭Activity
    	if (returningToFallback && currentUrl.equals(fallbackUrl)){
    		returningToFallback = false;
    		fallbackUrl = null;
    		closeActivity();
    		return;
    	}
    	
        if(webView != null && webView.canGoBack()) {        	
            webView.goBack();
        } else {
        	// With no history left, the fallback URL is loaded once and the flag is set; an empty
        	// or null fallback closes the activity.
        	if(!TextUtils.isEmpty(fallbackUrl)){
        		webView.loadUrl(fallbackUrl);
        		returningToFallback = true;
        	}else{
        		closeActivity();
        	}
        }
    }


    @Override
    public void finish() {
        super.finish();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The WebView is released after the activity's own teardown.
        releaseWebView();
    }

    private void closeActivity() {
        // Loading stops before finish so no further page callbacks are started.
        finishRequested = true;
        webView.stopLoading();
        finish();
    }

    /**
     * Destroys the {@link WebView}.
     */
    private void releaseWebView() {
        if (webView != null) {
        	// The WebView is taken out of its container before destroy, and the static lastUrl is
        	// cleared along with the receiver.
        	webContainer.removeView(webView);
            webView.removeAllViews();
            webView.destroy();
        }
        homeKeyReceiver = null;
        lastUrl = null;
    }

    private void initProgressBar() {
    	progressBar = findViewById(R.id.search_browser_progress);
    }

    private void retryLoad() {
    	// This restores the WebView's visibility, resets the bar, and reloads the page that
    	// failed.
    	errorPage.setVisibility(View.GONE);
    	webView.setVisibility(View.VISIBLE);
        progressBar.setUrl(null);
        webView.reload();
    }
    
    private void loadPage(String url){
    	if(url == null){
    		return;
    	}
    	// The bar is given the URL before the load so it starts from the requested page.
    	progressBar.setUrl(url);
    	webView.loadUrl(url);
    }

    class HomeKeyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra("reason");
                if(("homekey").equals(reason)) {
                }
            }
        }
    }
}
