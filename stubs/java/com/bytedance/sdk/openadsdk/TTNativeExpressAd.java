/*
 * Stand-in for the ad SDK (the ad service is not rebuilt here): a load answers with a plain
 * placeholder ad view; what a user does on it (click, skip, close) drives the listener calls.
 */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

public class TTNativeExpressAd {

    public interface ExpressAdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onRenderFail(View view, String msg, int code);

        void onRenderSuccess(View view, float width, float height);
    }

    public interface AdInteractionListener extends ExpressAdInteractionListener {
        void onAdDismiss();
    }

    private final Context context;
    private final AdSlot slot;
    private final boolean closable;
    private ExpressAdInteractionListener listener;
    private FrameLayout view;

    TTNativeExpressAd(Context context, AdSlot slot, boolean closable) {
        this.context = context;
        this.slot = slot;
        this.closable = closable;
    }

    public void setExpressInteractionListener(ExpressAdInteractionListener listener) {
        this.listener = listener;
    }

    public void setDislikeCallback(Activity activity, TTAdDislike.DislikeInteractionCallback callback) {
    }

    /**
     * The stub ignores this listener and never reports download progress, while the real SDK
     * reports progress through it for download-type ads.
     */
    public void setDownloadListener(TTAppDownloadListener listener) {
    }

    public void setSlideIntervalTime(int intervalMs) {
    }

    /**
     * The stub always returns the browser type, while the real SDK returns each ad's own
     * interaction type.
     */
    public int getInteractionType() {
        return TTAdConstant.INTERACTION_TYPE_BROWSER;
    }

    /** Builds the placeholder view in the slot's accepted size (dp) and hands it to the listener. */
    public void render() {
        view = new FrameLayout(context) {
            @Override
            protected void onAttachedToWindow() {
                super.onAttachedToWindow();
                if (listener != null) listener.onAdShow(this, getInteractionType());
            }
        };
        view.setBackgroundColor(closable ? Color.rgb(40, 150, 80) : Color.rgb(40, 90, 200));
        view.setMinimumWidth(dp(slot.expressWidth));
        view.setMinimumHeight(dp(slot.expressHeight));
        TextView text = new TextView(context);
        text.setText("AD");
        text.setTextColor(Color.WHITE);
        view.addView(text, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onAdClicked(v, getInteractionType());
            }
        });
        if (closable) {
            Button close = new Button(context);
            close.setText("关闭");
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    destroy();
                    if (listener instanceof AdInteractionListener) ((AdInteractionListener) listener).onAdDismiss();
                }
            });
            view.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        }
        if (listener != null) listener.onRenderSuccess(view, slot.expressWidth, slot.expressHeight);
    }

    public void destroy() {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }
}
