/*
 * Shows the same guide image twice, side by side in two equal-width halves, centered over a
 * semi-transparent black backdrop. The bitmap comes from assets with a language-dependent suffix,
 * and if loading fails show finishes the activity at once. A key press, touch, controller key or
 * click on either half finishes the activity, and the closing flag keeps that to one finish call.
 * Both image views share one bitmap, so releaseBitmap clears each view before recycling it.
 */
package com.brisato.lib.popup;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brisato.lib.AppUtils;
import com.brisato.lib.controller.ControllerKeyEvent;
import com.brisato.lib.controller.ControllerService;
import com.brisato.lib.utils.BrisatoRecomdService;

import java.io.IOException;
import java.io.InputStream;

public final class ThirdInfoPage implements View.OnClickListener, BasePage {
    private ImageView leftImage;
    private ImageView rightImage;
    private Bitmap guideBitmap;
    private boolean closing;
    private Activity activity;

    public ThirdInfoPage(Activity activity) {
        leftImage = null;
        rightImage = null;
        guideBitmap = null;
        closing = false;
        this.activity = activity;
    }

    private static Bitmap loadGuideBitmap(Context context, String name) {
        InputStream is = null;
        try {
            int language = AppUtils.getLanguage(context, true);
            // Language 1 gives "<name>_zh.png" and any other value "<name>_en.png".
            String fileName = new StringBuilder(String.valueOf(name)).append(language == 1 ? "_zh.png" : "_en.png").toString();
            is = context.getAssets().open(fileName);
            return BitmapFactory.decodeStream(is);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(is != null) {
                try {
                    is.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }
        return null;
    }

    @Override // BasePage
    public final void setControllerService(ControllerService controllerService) {
    }

    @Override // BasePage
    public final void setRecomdService(BrisatoRecomdService brisatoRecomdService) {
    }

    @Override // BasePage
    public final boolean handleKeyEvent(KeyEvent keyEvent) {
        // closing stops a second finish when events arrive before the activity is gone. false is
        // returned either way, so the event is never reported as consumed.
        if (this.activity != null && !this.closing) {
            this.closing = true;
            this.activity.finish();
            return false;
        }
        return false;
    }

    @Override // BasePage
    public final void show() {
        RelativeLayout relativeLayout = new RelativeLayout(activity);
        relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        relativeLayout.setBackgroundColor(Color.parseColor("#AF000000"));
        LinearLayout linearLayout = new LinearLayout(activity);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        linearLayout.setLayoutParams(layoutParams);
        guideBitmap = loadGuideBitmap(activity, "brisato_guide");
        // This check runs before the image views are built, so after a failed load leftImage and
        // rightImage stay null and releaseBitmap skips them.
        if (guideBitmap == null) {
            Log.e("Guide3DInfoView", "guide bitmap is null finish now");
            this.activity.finish();
            return;
        }
        leftImage = new ImageView(activity);
        // A width of 0 with weight 1 on each side splits the row's width evenly between the two
        // images.
        LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        leftParams.weight = 1.0f;
        leftImage.setImageBitmap(guideBitmap);
        leftImage.setLayoutParams(leftParams);
        // Each half gets 3 pixels of inner padding, leaving a 6-pixel gap between the two copies.
        leftImage.setPadding(0, 0, 3, 0);
        // Both halves send clicks to this class's onClick, which applies the same one-time finish.
        leftImage.setOnClickListener(this);
        linearLayout.addView(leftImage);
        rightImage = new ImageView(activity);
        LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        rightParams.weight = 1.0f;
        rightImage.setImageBitmap(guideBitmap);
        rightImage.setLayoutParams(rightParams);
        rightImage.setPadding(3, 0, 0, 0);
        rightImage.setOnClickListener(this);
        linearLayout.addView(rightImage);
        relativeLayout.addView(linearLayout);
        activity.setContentView(relativeLayout);
    }

    @Override // BasePage
    public final boolean handleTouch() {
        if (activity != null && !closing) {
            closing = true;
            activity.finish();
            return false;
        }
        return false;
    }

    @Override // BasePage
    public final void releaseBitmap() {
        if (guideBitmap != null) {
            // Both views show the same bitmap, so each is cleared before the single recycle;
            // nulling the field makes a second call do nothing.
            if (leftImage != null) {
                leftImage.setImageBitmap(null);
            }
            if (rightImage != null) {
                rightImage.setImageBitmap(null);
            }
            guideBitmap.recycle();
            guideBitmap = null;
        }
    }

    @Override // BasePage
    public final boolean handleControllerKey(ControllerKeyEvent controllerKeyEvent) {
        if (activity != null && !closing) {
            closing = true;
            activity.finish();
            return false;
        }
        return false;
    }

    @Override // View.OnClickListener
    public final void onClick(View view) {
        // A tap on either half finishes the activity at most once, guarded by the same flag as the
        // other input handlers.
        if (activity != null && !closing) {
            closing = true;
            activity.finish();
        }
    }
}
