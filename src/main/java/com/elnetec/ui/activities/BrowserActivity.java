/*
 * Shows one web page in a WebView, with the title from the intent and the URL from the intent or
 * saved state. A progress bar follows loading and hides when a page finishes. Links open inside
 * the same view, and Back walks the view's history before closing. JavaScript is switched per page
 * as each load starts, and a full-screen video from the page is handed to an external player.
 */
package com.elnetec.ui.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.elnetec.R;

import java.lang.reflect.Field;

public class BrowserActivity extends BaseActivity {
    WebView webView;
    ProgressBar progressBar;
    String url;
    @Override
    public void initView() {
        setTitleText(getIntent().getStringExtra("title"));
        setLeftButton(R.mipmap.ic_back_list, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        webView = (WebView) findViewById(R.id.webView);
        // Drops cached resources each time the screen is built, so pages are fetched fresh.
        webView.clearCache(true);

        // Pinch zoom works without on-screen zoom buttons. The wide viewport lets the page's
        // viewport width take effect.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(false);

        WebChromeClient chromeClient = new WebChromeClient(){
            public CustomViewCallback customViewCallback;
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                super.onShowCustomView(view, callback);
                if (view instanceof FrameLayout) {
                    customViewCallback = callback;

                    FrameLayout frame = (FrameLayout) view;

                    if (frame.getFocusedChild() instanceof VideoView) {
                        VideoView video = (VideoView) frame.getFocusedChild();

                        // hand the embedded video over to an external player
                        try {
                            Field field = VideoView.class.getDeclaredField("mUri");
                            field.setAccessible(true);
                            Uri uri = (Uri) field.get(video);
                            Log.w("uri",uri + "");
                            Intent intentv = new Intent("android.intent.action.VIEW");
                            intentv.setDataAndType( uri, "video/*");
                            startActivity(intentv);

                            // Hiding the custom view is posted so it runs after this callback
                            // returns, taking the page out of full-screen once the player is
                            // started. If any step fails, the exception is ignored and the custom
                            // view stays shown.
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    customViewCallback.onCustomViewHidden();
                                }
                            });
                        } catch (Exception e) {

                        }
                    }
                }
            }
        };

        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {

                // After every page, the scale is set to 100 percent and the progress bar is
                // hidden.
                webView.setInitialScale(100);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The setting persists on the WebView, so it is set again on every page start: off
                // for pages under one fixed https host prefix, on for all others.
                if (url.startsWith("https://www.allure.com")){
                    webView.getSettings().setJavaScriptEnabled(false);
                }else {
                    webView.getSettings().setJavaScriptEnabled(true);
                }
                progressBar.setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Each link is loaded in this same WebView, and returning true marks the
                // navigation as handled. The webkit asset directory URL is dropped without
                // loading.
                if (!url.equals("file:///android_asset/webkit/")) {
                    view.loadUrl(url);
                }
                return true;
            }

        });

        loadData();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_browser;
    }

    @Override
    public void onBackPressed() {
        // Back first steps through the WebView's page history; only at the first page does it
        // close the screen.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The URL comes from saved state on recreation, or else from the intent. It is set before
        // initView, whose loadData call loads it.
        url = savedInstanceState != null ? savedInstanceState.getString("url"): getIntent().getStringExtra("url");
        super.onCreate(savedInstanceState);
        initView();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("url", url);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void loadData() {
        super.loadData();
        webView.loadUrl(url);
    }
}
