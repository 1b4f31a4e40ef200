/*
 * Stand-in for the ad SDK (the ad service is not rebuilt here): a load answers with a plain
 * placeholder ad view; what a user does on it (click, skip, close) drives the listener calls.
 */
package com.bytedance.sdk.openadsdk;

public interface TTAdDislike {

    interface DislikeInteractionCallback {
        void onSelected(int position, String value);

        void onCancel();
    }
}
