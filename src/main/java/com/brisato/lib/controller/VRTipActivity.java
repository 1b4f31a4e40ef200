/*
 * Shows a message twice, once in each half of the screen, then closes itself after a delay read
 * from the intent, at least 1500 ms. The text comes from a resource id when the id is positive,
 * otherwise from a string extra. A close key from the intent, pressed on the device or on a
 * controller, ends the activity early with ExitManager.RESULT_EXIT. A controller service
 * registered for this activity handles input first, and resume re-applies its full-screen mode.
 */
package com.brisato.lib.controller;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * @description VR 左右分屏提示界面
 *
 */
public class VRTipActivity extends Activity  {
	
	private ControllerService controllerService;
	/**
	 * Multiplied by xdpi times density to give the gap between the two halves.
	 */
	private float marginRatio = 0.005f;
	private TextView leftTextView;
	private TextView rightTextView;
	/**
	 * -1 means no close key; back then closes nothing, because the exit branch below needs
	 * closeKey > 0.
	 */
	int closeKey =-1;
	private Handler handler  =new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Message 0 is the auto-close sent at the end of onCreate.
			if(msg.what == 0){
				finish();
			}
			// Drops any further queued copies of the same message.
			this.removeMessages(msg.what);
		};
	};
	
	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event) {
		if(controllerService != null )
		{
			if(controllerService.handleExternalInput(event))
			{
				return true;
			}
		}
		return super.dispatchGenericMotionEvent(event);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if(controllerService != null )
		{
			if(controllerService.handleExternalInput(event))
			{
				return true;
			}
		}
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == closeKey){
			// Only the down action exits, so the matching up is not handled twice.
			if(event.getAction() == KeyEvent.ACTION_DOWN && closeKey > 0){
				Log.w("app", "brisato kill app");
				// The pending auto-close is removed, so the activity does not finish again and
				// replace the exit result.
				handler.removeMessages(0);
				setResult(ExitManager.RESULT_EXIT);
				finish();
				return true;
			}

		}
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);
		layoutParams.gravity = Gravity.CENTER_VERTICAL;
		linearLayout.setLayoutParams(layoutParams);
		
		// Both halves have weight 1, so each gets half the width and the same text layout.
		RelativeLayout leftLayout = new RelativeLayout(this);
		LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT,1);
		leftLayout.setLayoutParams(leftParams);
		
		leftTextView = new TextView(this);
		// This same params object is later given to the right TextView, so a change here affects
		// both views.
		RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// The 200 px top margin shifts the centred text below the middle.
		textParams.setMargins(0, 200, 0, 0);
		textParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		leftTextView.setLayoutParams(textParams);
		leftTextView.setTextColor(Color.WHITE);
		leftTextView.setTextSize(14);
		leftTextView.setBackgroundColor(Color.BLACK);
		leftTextView.setPadding(15, 10, 15, 10);
		leftLayout.addView(leftTextView);

		linearLayout.addView(leftLayout);
		
		RelativeLayout rightLayout = new RelativeLayout(this);
		rightLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT,1));
		
		rightTextView = new TextView(this);
		rightTextView.setLayoutParams(textParams);
		rightTextView.setTextColor(Color.WHITE);
		rightTextView.setBackgroundColor(Color.BLACK);
		rightTextView.setTextSize(14);

		rightTextView.setPadding(15, 10, 15, 10);
		rightLayout.addView(rightTextView);
		linearLayout.addView(rightLayout);		
		
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		LinearLayout.LayoutParams leftLL = (LinearLayout.LayoutParams) leftLayout.getLayoutParams();
		LinearLayout.LayoutParams rightLL = (LinearLayout.LayoutParams) rightLayout.getLayoutParams();
		// Rounded to the nearest pixel: xdpi 400 and density 2 give 800 × 0.005 = 4, plus 0.5,
		// which truncates to 4.
		leftLL.rightMargin = (int)(((dm.xdpi * dm.density)*marginRatio)+0.5f);
		rightLL.leftMargin = (int)(((dm.xdpi * dm.density)*marginRatio)+0.5f);
		
		setContentView(linearLayout);
		
		Intent intent = getIntent();
		int id = intent.getIntExtra("textResId", -1);
		String msg = intent.getStringExtra("textStr");
		long delay = intent.getLongExtra("delay", 1500);
		closeKey = intent.getIntExtra("closeKey", -1);
		
		// A positive resource id wins over the string. With neither, both views stay empty.
		if(id>0){
			leftTextView.setText(id);
			rightTextView.setText(id);
		}else if(msg != null){
			leftTextView.setText(msg);
			rightTextView.setText(msg);
		}
		
		//最短延时1500毫秒
		delay = delay < 1500?1500:delay;

		// Comes from the cache keyed on this activity, and its listener is set before
		// register(this).
		controllerService = Controller.getControllerService(this);
		controllerService.setEnableFullScreenMode(true);
		controllerService.setAutoDriverCheck(false);
		controllerService.setAutoGameGuide(false);
		
		controllerService.setKeyListener(new OnKeyListener() {
			
			@Override
			public void onControllerKeyUp(int playerOrder, int keyCode,
					ControllerKeyEvent event) {

			}
			
			@Override
			public void onControllerKeyDown(int playerOrder, int keyCode,
					ControllerKeyEvent event) {
				// Unlike dispatchKeyEvent, this path has no closeKey > 0 check and fires on any
				// key-down whose code equals closeKey.
				if(keyCode == closeKey){
					Log.w("app", "brisato kill app");
					handler.removeMessages(0);
					setResult(ExitManager.RESULT_EXIT);
					finish();
				}
			}
		});
		try {
			controllerService.register(this);
		} catch (ControllerServiceException e) {
			e.printStackTrace();
		}
		
		// The auto-close uses message 0, which the handler turns into finish().
		handler.sendEmptyMessageDelayed(0, delay);
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(controllerService != null)
		{
			controllerService.unregister();
			controllerService = null;
		}
	}
	

	@Override
	protected void onPause() {
		super.onPause();
		if(controllerService != null)
		{
			controllerService.setEnable(false);
		}
		Window window = getWindow();
		window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Window window = getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if(controllerService != null)
		{
			controllerService.setEnable(true);
			// Full-screen handling is re-applied on each resume, after the controller is enabled.
			controllerService.handleFullScreenMode();
		}
	}

}
