/*
 * Stand-in for the ad SDK (the ad service is not rebuilt here): a load answers with a plain
 * placeholder ad view; what a user does on it (click, skip, close) drives the listener calls.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

public class TTSplashAd {

    public interface AdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onAdSkip();

        void onAdTimeOver();
    }

    private final FrameLayout view;
    private AdInteractionListener listener;
    private boolean finished;

    TTSplashAd(Context context, final int timeout) {
        view = new FrameLayout(context) {
            @Override
            protected void onAttachedToWindow() {
                super.onAttachedToWindow();
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) listener.onAdShow(view, TTAdConstant.INTERACTION_TYPE_BROWSER);
                    }
                });
                // The load timeout serves as the display time here; the real SDK uses the timeout
                // only for loading.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!finished && listener != null) {
                            finished = true;
                            listener.onAdTimeOver();
                        }
                    }
                }, timeout);
            }
        };
        view.setBackgroundColor(Color.rgb(230, 120, 40));
        TextView text = new TextView(context);
        text.setText("AD");
        text.setTextColor(Color.WHITE);
        text.setTextSize(48);
        view.addView(text, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!finished && listener != null) {
                    finished = true;
                    listener.onAdClicked(v, TTAdConstant.INTERACTION_TYPE_BROWSER);
                }
            }
        });
        Button skip = new Button(context);
        skip.setText("跳过");
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!finished && listener != null) {
                    finished = true;
                    listener.onAdSkip();
                }
            }
        });
        view.addView(skip, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }

    public View getSplashView() {
        return view;
    }

    public void setSplashInteractionListener(AdInteractionListener listener) {
        this.listener = listener;
    }
}
