/*
 * Holds the SDK's runtime settings in one lazily created shared instance, filled from a key=value
 * text file in the app's assets. applyConfig reads the file through readConfigMap into a map, then
 * turns each recognized key into a field value, falling back to a fixed default when a value is
 * missing or unparsable, and mirrors the debug flag into GlobalLog. Call applyConfig once with a
 * Context before reading the fields; until then they keep their initializer values.
 * isLaunchActivity is a separate static helper that compares a context's class with the package's
 * launcher activity.
 */
package com.brisato.lib.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.brisato.lib.controller.GlobalLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Map;

/**
 *
 * Config class for SDK.
 * Read config file in assets forder and set the configuration
 * <p/>
 * sdk config
 */
public final class BrisatoConfig {

    /**
     * Set by applyConfig from the debug key and kept equal to GlobalLog.DEBUG; it also relaxes the
     * minimum check intervals that applyConfig enforces.
     */
    public boolean DEBUG = false;

    /**
     * Set from test_server through parseBoolean, so it is true only when the value is "1".
     */
    public boolean testServer = false;

    // when set (config key server_host, e.g. http://127.0.0.1:8080/), NetUrls builds every server
    // url on this host instead of the fixed ones
    public String serverHost = null;

    // host mode
    private boolean hostMode = false;

    /**
     * Set from support_lr2; like most flags assigned through parseBoolean, a missing key makes it
     * false rather than keeping this initializer.
     */
    public boolean supportLr2 = false;
    
    // support factory test
    public boolean factory = false;
    // remote game
    public boolean remoteGame = false;
    // vr mode
    public boolean vrMode = false;
    // support full screen mode
    public boolean fullScreenMode = true;
    // auto check driver
    public boolean autoCheckDriver = true;
    /**
     * Read from the auto_check_conn key, not a key named after this field.
     */
    public boolean autoConnGuide = false;
    // auto game mapping config
    public boolean autoGameGuide = true;
    // lock player
    public boolean lockPlayer = false;
    // enable touch config
    public boolean enableTouchConfig = true;
    // auto load mouse
    public boolean autoLoadMouse = false;
    // support moreplayer
    public boolean supportMoreplayer = false;
    // only show launcher
    public boolean showOnlyLauncher = false;
    // is select start force exit
    public boolean selectForceExit = false;
    // use btn_start to start a game
    public boolean useBtnStart = false;
    //back add select
    public boolean backAddSelect = true;
    /**
     * Set from is_driver; a missing or unrecognized value leaves it false.
     */
    public boolean isDriver = false;
    //is TV
    public boolean isTv = false;
    /**
     * Set from use_back_select; defaults to false when the key is missing.
     */
    public boolean useBackSelect = false;
    /**
     * Key code chosen by back_btn: "back" gives KEYCODE_BACK, "select" or a missing key gives
     * KEYCODE_BUTTON_SELECT, any other value keeps the current code.
     */
    public int backButtonCode = KeyEvent.KEYCODE_BUTTON_SELECT;
    /**
     * Set from enter_key as a raw integer key code; an unparsable value falls back to
     * KEYCODE_BUTTON_X.
     */
    public int enterKey = KeyEvent.KEYCODE_BUTTON_X;

    // sdk mode: 1 brisato, 2 google, 3 brisato_google
    public int sdkMode = 1;
    // auto check interval time
    public long intervalTime = 30 * 60 * 1000;
    // force auto check interval time
    public long forceCheckTime = intervalTime / 10;
    // update tip interval time
    public long updateTipTime = 12 * 60 * 60 * 1000;
    // check show time
    public long checkShowTime = 60 * 60 * 1000;

    /**
     * channel n0000
     */
    public String channelCode = "N0000";

    /**
     * class version
     */
    public int brisatoCode = 1;

    /**
     * Strict "1"/"0" parser: only a trimmed "1" gives true; null, "0", "true" or any other text
     * give false.
     */
    private static boolean parseBoolean(String str) {
        if (str == null) {
            return false;
        } else {
            if ("1".equals(str.trim())) {
                return true;
            } else if ("0".equals(str.trim())) {
                return false;
            }
        }

        return false;
    }

    /**
     * Like parseBoolean but returns the given default for null or text other than "1"/"0", so a
     * value of "yes" keeps the default instead of turning into false.
     */
    private static boolean parseBooleanOrDefault(String str, boolean value) {
        if (str == null) {
            return value;
        } else {
            if ("1".equals(str.trim())) {
                return true;
            } else if ("0".equals(str.trim())) {
                return false;
            }
        }

        return value;
    }

    /**
     * check current activity is app launch activity or not
     * @param ctx
     * @return
     */
    public static boolean isLaunchActivity(Context ctx) {
        // Resolves the launcher activity's class name first; without one the result is false.
        String launchActivityName = getLaunchActivityName(ctx);
        if (launchActivityName != null) {
            if (ctx != null) {
                // Matches only when the context is an instance of exactly the launcher activity
                // class, so an application context or a subclass never matches.
                return TextUtils.equals(ctx.getClass().getName(), launchActivityName);
            }
        }

        return false;
    }

    /**
     * get launch activity name
     * @param ctx
     * @return
     */
    private static String getLaunchActivityName(Context ctx) {

        // Returns null when the package has no launcher intent or its package info cannot be
        // found.
        try {
            String pn = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).applicationInfo.packageName;
            Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(pn);
            if (intent == null) {
                return null;
            }
            return intent.getComponent().getClassName();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static BrisatoConfig instance;

    /**
     * Synchronized so concurrent first calls still create a single instance.
     */
    public static synchronized BrisatoConfig getInstance() {
        if (instance == null) {
            instance = new BrisatoConfig();
        }

        return instance;
    }

    /**
     * Filled by applyConfig and only used in toString.
     */
    private String packageName = "";

    /**
     * Read the configuration from the config file in assets folder
     *
     * @param ctx Context
     * @param fileName config file name in assets
     * @return Map profile KV.
     */

    private static Map readConfigMap(Context ctx, String fileName) {
        // Returned empty when the asset cannot be opened, which applyConfig treats as a failed
        // load.
        Map map = new Hashtable();
        InputStream cfgFileInputStream;
        try {
            cfgFileInputStream = ctx.getAssets().open(fileName);
        } catch (IOException e1) {
            e1.printStackTrace();
            return map;
        }
        if (cfgFileInputStream == null) {
            return map;
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(cfgFileInputStream));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // Only text between the first and second '=' becomes the value, so a value
                // containing '=' is cut short; lines without '=' are ignored.
                String[] subStr = line.split("=");
                if (subStr.length >= 2) {
                    String key = subStr[0].trim();
                    String value = subStr[1].trim();
                    // A key with a blank value is skipped entirely, so it counts as missing and
                    // the field default applies.
                    if (value.length() == 0)
                        continue;

                    int flag = 0;
                    // Lines whose key starts with '#' are comments; this check runs only for lines
                    // that already have a key=value shape.
                    if (key.startsWith("#")) {
                        flag = 1;
                    }
                    if (flag == 1) {
                        continue;
                    }

                    // A repeated key overwrites the earlier one, so the last occurrence in the
                    // file wins.
                    map.put(key, value);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Closing the reader also closes the asset stream, on both the normal and error
                // paths.
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return map;
    }

    /**
     * Read config from config file,generate the configuration of sdk.
     *
     * @param ctx
     * @return true : sdk init
     */
    public final boolean applyConfig(Context ctx) {

        // Returns false without changes for a null context or an empty/missing config file; every
        // field then keeps its earlier value.
        if (ctx == null) {
            return false;
        }

        this.packageName = ctx.getPackageName();

        // read App cfg to map
        Map map = readConfigMap(ctx, "nibirusdk.config");
        if (map == null || map.size() == 0) {
            return false;
        } else {
            // The debug value is read before the intervals because the minimum-interval checks
            // below depend on DEBUG.
            String value = (String) map.get("debug");
            if (value != null && value.trim().equals("1")) {
                GlobalLog.DEBUG = true;
                this.DEBUG = GlobalLog.DEBUG;
                Log.v("BrisatoConfig", "enable dubug mode: " + GlobalLog.DEBUG);
            } else {
                GlobalLog.DEBUG = false;
                this.DEBUG = GlobalLog.DEBUG;
                Log.v("BrisatoConfig", "enable dubug mode: " + GlobalLog.DEBUG);
            }

            // checktime is in minutes; for example 5 with debug off is raised to 30, giving
            // intervalTime 1,800,000 ms and forceCheckTime 180,000 ms. An unparsable value keeps
            // 30.
            String check_time = (String) map.get("checktime");
            if (check_time != null) {
                long check_min = 30L;
                try {
                    check_min = Long.parseLong(check_time);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (check_min < 10 && !DEBUG) {
                    check_min = 30;
                }
                intervalTime = check_min * 60 * 1000;
                forceCheckTime = intervalTime / 10;
                GlobalLog.v("set interval time: " + check_min + " min");
            }
            // brisato_check_time is in minutes, with values below 1 replaced by 60 unless
            // debugging; 2 gives checkShowTime 120,000 ms.
            check_time = (String) map.get("brisato_check_time");
            if (check_time != null) {
                long check_min = 60;
                try {
                    check_min = Long.parseLong(check_time);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (check_min < 1 && !DEBUG) {
                    check_min = 60;
                }

                checkShowTime = check_min * 60 * 1000;
                GlobalLog.v("set brisato check interval time: " + check_min + " min");
            }

            // set update display interval time
            check_time = (String) map.get("update_time");
            // update_time is in minutes and is not clamped; 720 (also the fallback for unparsable
            // text) gives 43,200,000 ms.
            if (check_time != null) {
                long time = 12 * 60;
                try {
                    time = Long.parseLong(check_time);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                updateTipTime = time * 60 * 1000;
                GlobalLog.v("set update display time: " + time + " min");
            }
            String code = (String) map.get("class_version");
            String tips = "";
            if (code != null) {
                int classCode = 1;
                try {
                    classCode = Integer.parseInt(code);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                brisatoCode = classCode;
                tips = "set class version: " + classCode;
            } else {
                tips = "set class version failed";
            }
            GlobalLog.v(tips);
            // channel code
            String channelCode = (String) map.get("channel_code");
            String channel_tip = "";
            if (channelCode != null) {
                this.channelCode = channelCode;
                channel_tip = "set channel version: " + this.channelCode;
            } else {
                channel_tip = "set channel version failed";
            }
            GlobalLog.v(channel_tip);

            // connect test server
            String server = (String) map.get("test_server");
            testServer = parseBoolean(server);
            server = (String) map.get("server_host");
            if (server != null) {
                serverHost = server.endsWith("/") ? server : server + "/";
            }

            server = (String) map.get("enter_key");
            if (server != null) {
                int eKey = KeyEvent.KEYCODE_BUTTON_X;
                try {
                    eKey = Integer.parseInt(server);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                enterKey = eKey;
                GlobalLog.v("set enter key: " + this.enterKey);
            }

            String unityObj = (String) map.get("unity_obj");

            // host mode
            value = (String) map.get("host_mode");
            hostMode = parseBoolean(value);

            // support lr2
            value = (String) map.get("support_lr2");
            supportLr2 = parseBoolean(value);

            // factory test
            value = (String) map.get("factory");
            factory = parseBoolean(value);

            // remote game
            value = (String) map.get("remote_game");
            remoteGame = parseBoolean(value);

            // vr mode
            value = (String) map.get("vr_mode");
            vrMode = parseBoolean(value);

            // support full screen mode
            value = (String) map.get("full_screen_mode");
            fullScreenMode = parseBoolean(value);

            // auto check driver
            value = (String) map.get("auto_check_driver");
            autoCheckDriver = parseBoolean(value);

            // auto connection guide
            value = (String) map.get("auto_check_conn");
            autoConnGuide = parseBoolean(value);
            // auto game mapping guide
            value = (String) map.get("auto_show_guide");
            autoGameGuide = parseBoolean(value);

            // lock player
            value = (String) map.get("lock_player");
            lockPlayer = parseBoolean(value);

            // enable touch config
            value = (String) map.get("enable_touch_config");
            // Unlike the earlier flags, the keys from here on keep the given default when missing
            // or not "1"/"0".
            enableTouchConfig = parseBooleanOrDefault(value, true);

            // auto load mouse
            value = (String) map.get("auto_load_mouse");
            autoLoadMouse = parseBooleanOrDefault(value, false);

            // support more player
            value = (String) map.get("support_moreplayer");
            supportMoreplayer = parseBooleanOrDefault(value, false);

            // only show the launcher app
            value = (String) map.get("show_only_launcher");
            showOnlyLauncher = parseBooleanOrDefault(value, false);

            value = (String) map.get("select_force_exit");
            selectForceExit = parseBooleanOrDefault(value, false);

            value = (String) map.get("touch_game");
            parseBooleanOrDefault(value, false);

            value = (String) map.get("use_btn_start");
            useBtnStart = parseBooleanOrDefault(value, false);

            value = (String) map.get("back_add_select");
            backAddSelect = parseBooleanOrDefault(value, true);

            value = (String) map.get("is_driver");
            isDriver = parseBooleanOrDefault(value, false);
            String oversea = (String) map.get("oversea");
            parseBooleanOrDefault(oversea, false);

            value = (String) map.get("is_tv");
            isTv = parseBooleanOrDefault(value, false);

            value = (String) map.get("use_back_select");
            useBackSelect = parseBooleanOrDefault(value, false);
            
            // Runs after auto_load_mouse is read, so when use_btn_start is not "1" the mouse flag
            // is forced on regardless of its own key.
            if (!this.useBtnStart) {
                autoLoadMouse = true;
            }

            //sdk mode
            String sdk = (String) map.get("sdk");
            // Two recognized sdk names select modes 2 and 3; any other value or a missing key
            // selects mode 1.
            if (sdk != null) {
                if (sdk.equals("google")) {
                    sdkMode = 2;
                } else if (sdk.equals("brisato_google")) {
                    sdkMode = 3;
                } else {
                    sdkMode = 1;
                }
            } else {
                sdkMode = 1;
            }
            String backBtn = (String) map.get("back_btn");
            if (backBtn != null) {
                if (TextUtils.equals(backBtn, "back")) {
                    backButtonCode = KeyEvent.KEYCODE_BACK;
                } else if (TextUtils.equals(backBtn, "select")) {
                    backButtonCode = KeyEvent.KEYCODE_BUTTON_SELECT;
                }
            } else {
                backButtonCode = KeyEvent.KEYCODE_BUTTON_SELECT;
            }

            // Dumps the resulting configuration only after every key has been applied, so the log
            // shows final values.
            GlobalLog.d(" ========== SDK CONFIG ============ ");
            GlobalLog.d(toString());
            GlobalLog.d(" ========== SDK CONFIG ============ ");
        }


        // True means the file had at least one usable entry; it does not mean any particular key
        // was present.
        return true;
    }

    @Override
    public final String toString() {
        return "BrisatoConfig [DEBUG=" + DEBUG + ", TEST_SERVER=" + testServer + ", HOST_MODE=" + hostMode + ", SUPPORT_LR2=" + supportLr2
                + ", FACTORY_TEST=" + factory + ", REMOTE_GAME=" + remoteGame + ", VR_MODE=" + vrMode + ", SUPPORT_FULL_SCREEN_MODE=" + fullScreenMode
                + ", CHECK_DRIVER=" + autoCheckDriver + ", AUTO_CONN_GUIDE=" + autoConnGuide + ", AUTO_GAME_GUIDE=" + autoGameGuide + ", SDK_MODE=" + sdkMode
                + ", INTERVAL_TIME=" + this.intervalTime + ", FORCE_CHECK_TIME=" + this.forceCheckTime + ", UPDATE_TIP_TIME=" + this.updateTipTime + ", CHANNEL_CODE=" + channelCode
                + ", BRISATO_CODE=" + brisatoCode + ", CHECK_SHOW_TIME=" + this.checkShowTime +", PACKAGE_NAME=" + packageName + "]";
    }

}
