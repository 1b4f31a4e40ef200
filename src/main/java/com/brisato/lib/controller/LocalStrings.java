package com.brisato.lib.controller;

import android.content.Context;

/**
 * The SDK's texts by index, in Chinese when the device language is Chinese and in English
 * otherwise: 0 retry question and 11 its title, 1 download failed, 2 preparing the download,
 * 3 downloading, 4 downloading an update, 5 press again to exit, 6 page loading, 8 update button.
 */
public final class LocalStrings {
    /**
     * ZH and EN must keep the same indices; null marks indices 7, 9 and 10, which have no text.
     */
    private static final String[] ZH = {"下载未完成，是否重试？取消将退出游戏", "下载失败，请稍后再试", "正在准备下载…", "正在下载…",
            "正在下载更新…", "再按一次确认退出", "正在加载…", null, "立即更新", null, null, "提示"};
    private static final String[] EN = {"Download not finished. Retry? Cancel quits the game.", "Download failed, please try again later.",
            "Preparing the download…", "Downloading…", "Downloading the update…", "Press again to exit", "Loading…", null,
            "Update now", null, null, "Notice"};

    private LocalStrings() {
    }

    /** The text with this index; "" for an index without text. */
    public static String getString(Context ctx, int index) {
        // Only language type 1 picks Chinese; any other value gives English.
        String[] texts = PackageChecker.getLanguageType(ctx) == 1 ? ZH : EN;
        // Out of range indices and null entries both give "", so callers never get null.
        if (index < 0 || index >= texts.length || texts[index] == null) {
            return "";
        }
        return texts[index];
    }
}
