/*
 * Shows one guide image centered over a semi-transparent black backdrop. The image comes from
 * assets, with a file suffix picked by the app language, and show finishes the activity at once if
 * it cannot be loaded. The first key press, touch or controller key finishes the activity, and the
 * closing flag keeps those handlers to a single finish call. releaseBitmap detaches and frees the
 * image.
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
import android.widget.RelativeLayout;

import com.brisato.lib.AppUtils;
import com.brisato.lib.controller.ControllerKeyEvent;
import com.brisato.lib.controller.ControllerService;
import com.brisato.lib.utils.BrisatoRecomdService;

import java.io.IOException;
import java.io.InputStream;

public final class SecondInfoPage implements BasePage {
    private Bitmap guideBitmap;
    private ImageView guideView;
    private boolean closing;
    Activity activity;

    public SecondInfoPage(Activity activity) {
        guideView = null;
        closing = false;
        guideBitmap = null;
        this.activity = activity;
    }

    /**
     * Any exception while decoding is logged and reported as null, the same result BitmapFactory
     * gives for data it cannot decode.
     */
    private static Bitmap decode(InputStream inputStream) {
        try {
            return BitmapFactory.decodeStream(inputStream);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static Bitmap loadGuideBitmap(Context context, String name) {
    	InputStream is = null;
        try{
	        // Language 1 selects the "_zh.png" asset and any other value "_en.png", so
	        // "brisato_guide" becomes "brisato_guide_zh.png" or "brisato_guide_en.png".
	        int language = AppUtils.getLanguage(context, true);
	        String fileName = new StringBuilder(String.valueOf(name)).append(language == 1 ? "_zh.png" : "_en.png").toString();
	        is = context.getAssets().open(fileName);
	        return decode(is);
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
        // closing stops a second finish when several events arrive before the activity is gone.
        // false is returned either way, so the event is never reported as consumed.
        if (activity != null && !closing) {
            closing = true;
            activity.finish();
            return false;
        }
        return false;
    }

    @Override // BasePage
    public final void show() {
        RelativeLayout relativeLayout = new RelativeLayout(activity);
        relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        relativeLayout.setBackgroundColor(Color.parseColor("#AF000000"));
        guideView = new ImageView(activity);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        guideView.setLayoutParams(layoutParams);
        guideView.setScaleType(ImageView.ScaleType.FIT_XY);
        guideBitmap = loadGuideBitmap(activity, "brisato_guide");
        // Without the image there is nothing to show, so the page closes itself before any layout
        // is set.
        if (guideBitmap == null) {
            Log.e("GuideInfoView", "guide bitmap is null finish now");
            activity.finish();
            return;
        }
        guideView.setImageBitmap(guideBitmap);
        guideView.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view) {
                // A tap on the image finishes directly, without checking or setting closing.
                activity.finish();
            }
        });
        relativeLayout.addView(guideView);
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
        // The view drops its reference first so it never draws a recycled bitmap; nulling the
        // field makes later calls do nothing.
        if (guideBitmap != null) {
            if (guideView != null) {
                guideView.setImageBitmap(null);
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
}
