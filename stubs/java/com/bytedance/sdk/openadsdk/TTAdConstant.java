/*
 * Stand-in for the ad SDK (the ad service is not rebuilt here): a load answers with a plain
 * placeholder ad view; what a user does on it (click, skip, close) drives the listener calls.
 */
package com.bytedance.sdk.openadsdk;

public interface TTAdConstant {
    int INTERACTION_TYPE_BROWSER = 2;
    int INTERACTION_TYPE_DOWNLOAD = 4;
    int VERTICAL = 1;
}
