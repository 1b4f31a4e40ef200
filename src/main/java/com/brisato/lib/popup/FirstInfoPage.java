/*
 * Shows a full-screen web page inside the hosting activity, with a grey hint centered over it
 * until loading completes. show builds the view tree and loads the page with JavaScript enabled.
 * It uses the launching intent's "url" extra when present, otherwise the default set by the
 * constructor. The back key and the controller select button both close the activity.
 */
package com.brisato.lib.popup;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brisato.lib.controller.ControllerKeyEvent;
import com.brisato.lib.controller.ControllerService;
import com.brisato.lib.controller.LocalStrings;
import com.brisato.lib.utils.BrisatoRecomdService;

public final class FirstInfoPage  implements BasePage {
    private WebView webView;
    private String url;
    private TextView tipView;
    private Activity activity;

    public FirstInfoPage(Activity activity) {
        url = "http://push.game1919.net:8080/BrisatoPropell/moregames/index.html";
        this.activity = activity;
    }

    @Override // BasePage
    public final void setControllerService(ControllerService controllerService) {
        // A null service is ignored; otherwise D-pad mode 0 is started on it.
        if(controllerService != null) {
            controllerService.getDpadService().startDpadMode(0);
        }
    }

    @Override // BasePage
    public final void setRecomdService(BrisatoRecomdService brisatoRecomdService) {
    }

    @Override // BasePage
    public final boolean handleKeyEvent(KeyEvent keyEvent) {
        if(keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            activity.finish();
            return true;
        }
        return false;
    }

    @Override // BasePage
    public final void show() {
    	// Without an activity there is nothing to build the views on or to set as content.
    	if(activity == null) {
    		return;
    	}
        FrameLayout frameLayout = new FrameLayout(activity);
        frameLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        webView = new WebView(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(params);
        frameLayout.addView(webView);
        tipView = new TextView(activity);
        FrameLayout.LayoutParams tipParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        tipParams.gravity = Gravity.CENTER;
        tipView.setLayoutParams(tipParams);
        tipView.setTextColor(Color.GRAY);
        tipView.setText(LocalStrings.getString(activity, 6));
        tipView.setTextSize(16.0f);
        frameLayout.addView(tipView);
        activity.setContentView(frameLayout);
        Intent intent = activity.getIntent();
        // When present, this extra replaces the constructor's default, so whoever starts the
        // activity picks the page.
        String url = intent.getStringExtra("url");
        if (url != null) {
            this.url = url;
        }
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public final void onProgressChanged(WebView view, int newProgress) {
                // Progress values below 100 are ignored; at 100 the hint is removed from the
                // layout so the page shows unobstructed.
                if (newProgress != 100|| tipView == null) {
                    return;
                }
                tipView.setVisibility(View.GONE);
            }
        });
        webView.loadUrl(this.url);
    }

    @Override // BasePage
    public final boolean handleTouch() {
        return false;
    }

    @Override // BasePage
    public final void releaseBitmap() {
    }

    @Override // BasePage
    public final boolean handleControllerKey(ControllerKeyEvent controllerKeyEvent) {
        // Only the select button closes the page; any other controller key returns false.
        if(controllerKeyEvent.getKeyCode() == KeyEvent.KEYCODE_BUTTON_SELECT) {
        	activity.finish();
            return true;
        }
        return false;
    }
}
