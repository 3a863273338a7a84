/*
 * WebView client that shows the activity's progress bar, reset to 0, while a page loads, and hides
 * it at 100 when loading ends.
 */
package com.teltario.linkrim;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class TipsWebViewClient extends WebViewClient {
    final TipsActivity activity;

    TipsWebViewClient(TipsActivity activity){
        this.activity = activity;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        activity.progressBar.setVisibility(View.GONE);
        activity.progressBar.setProgress(100);
        super.onPageFinished(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        activity.progressBar.setVisibility(View.VISIBLE);
        activity.progressBar.setProgress(0);
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Loads every followed link in this same WebView and returns true so the system does not
        // open it elsewhere.
        view.loadUrl(url);
        return true;
    }
}
