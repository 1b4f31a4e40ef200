/*
 * Hosts one of four popup pages in its own activity and feeds it input from a controller service
 * it builds itself. onCreate sets up the recommend service and the controller service, then hands
 * both to the chosen page before show(). Key events go first to the controller service, then to
 * the page, then to the framework. Controller key-downs and touches are forwarded to the page.
 * Resume and pause switch the controller, the recommend service and the keep-screen-on flag
 * together, and onDestroy releases the page's bitmaps and both services.
 */
package com.brisato.lib.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.brisato.lib.popup.BasePage;
import com.brisato.lib.popup.FirstInfoPage;
import com.brisato.lib.popup.PushMessageView;
import com.brisato.lib.popup.SecondInfoPage;
import com.brisato.lib.popup.ThirdInfoPage;
import com.brisato.lib.utils.BrisatoRecomd;
import com.brisato.lib.utils.BrisatoRecomdService;

/**
 * Shows one info page picked by the "view" extra and routes controller keys to it; isStart stays
 * true until 500 ms after the last running instance is destroyed.
 */
public class InfoActivity extends Activity implements OnKeyListener,OnStickListener{

	private Handler mHandler = new Handler();
	private BasePage infoPage;
	protected BrisatoRecomdService mRecomdService;
	protected IControllerInternalService mControllerService;
	/**
	 * Set on every create and cleared only by the delayed check queued in onDestroy, so it stays
	 * true while any instance is alive.
	 */
	public static boolean isStart = false;	
	/**
	 * Counts instances created but not yet destroyed, so overlapping instances keep isStart true
	 * until the last one goes away.
	 */
	private static int running = 0;
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		isStart = true;
		running++;
		
		Intent intent = getIntent();
		
		// -1 is returned when the extra is missing; negative ids and any id above 3 both end in
		// finish().
		int viewId = intent.getIntExtra("view", -1);
		if(viewId < 0 )
		{
			finish();
		}
		mRecomdService = BrisatoRecomd.getBrisatoRecomdService(this);
		mRecomdService.setAutoCheckUpdate(false);
		mRecomdService.initialize(false);
		
		// A fresh instance always has a null field here, so each create builds its own service
		// with L2R2 on and guide, push, touch-game and driver checks off.
		if(mControllerService == null || (mControllerService != null && !mControllerService.isServiceEnable()))
		{
			mControllerService  = new ControllerServiceImpl(false,false,this);
			mControllerService.setKeyListener(this);
			mControllerService.setStickListener(this);
			mControllerService.enableManageFullScreenMode(false);
			mControllerService.setAutoGameGuide(false);
			mControllerService.setEnableL2R2(true);
			mControllerService.setAutoDriverCheck(false);
			mControllerService.setEnablePush(false);
			mControllerService.setEnableTouchGame(false);
			// A failed registration is only printed; the page is still created and shown with the
			// unregistered service.
			try {
				mControllerService.register();
			} catch (ControllerServiceException e) {
				e.printStackTrace();
			}
			
		}
		
		// Ids 0 to 3 map to the four page classes; any other value leaves infoPage null and
		// reaches the finish() branch below.
		switch(viewId)
		{
			case 0:
				infoPage = new FirstInfoPage(this);
				break;
			case 1:
				infoPage = new SecondInfoPage(this);
				break;
			case 2:
				infoPage = new ThirdInfoPage(this);
				break;
			case 3:
				infoPage = new PushMessageView(this);
			default:
				break;
		}
		if(infoPage != null)
		{
			// Both services are attached before show(), so the page has them when it first draws.
			infoPage.setControllerService(mControllerService);
			infoPage.setRecomdService(mRecomdService);
			infoPage.show();
		}else{
			Log.e("InfoActivity","cannot find views finish now");
			finish();
		}
		
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(infoPage != null )
		{
			infoPage.releaseBitmap();
		}
		
		if(mControllerService != null)
		{
			mControllerService.unregister();
		}
		
		if(mRecomdService != null)
		{
			mRecomdService.exit();
			mRecomdService = null;
		}
		
		//记录信息页退出时间，延时后再清除启动标记
		running--;
		// Written on every destroy, even when another instance is still running.
		ControllerServiceImpl.lastInfoExitTime = System.currentTimeMillis();
		if(mHandler != null)
		{
			// running is read when the runnable fires, not when it is posted. If A is destroyed at
			// t and B is created at t+200 ms, running is 1 at t+500 and isStart stays true.
			mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if (running == 0) {
						isStart = false;
					}
				}
			}, 500);
		}
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Events the page does not consume fall through to the default handling, which includes
		// back finishing the activity.
		if(infoPage != null && infoPage.handleKeyEvent(event))
		{
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onControllerKeyDown(int playerOrder, int keyCode,
			ControllerKeyEvent event) {
		if(infoPage != null )
		{
			// Only key-downs reach the page; key-ups and stick events are ignored.
			infoPage.handleControllerKey(event);
		}
	}


	@Override
	public void onControllerKeyUp(int playerOrder, int keyCode,
			ControllerKeyEvent event) {
		
	}



	@Override
	public void onControllerStickEvent(int playerOrder, StickEvent event) {
		
	}

	/**
	 * A touch only calls handleTouch on the page; the event itself still goes to the default
	 * handling.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(infoPage != null )
		{
			infoPage.handleTouch();
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(mControllerService != null )
		{
			// Undone in onResume, so the controller delivers nothing while the activity is in the
			// background.
			mControllerService.setEnable(false);
		}
		Window window = getWindow();
		window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if(mRecomdService != null)
		{
			mRecomdService.pause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Window window = getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if(mControllerService != null)
		{
			mControllerService.setEnable(true);
		}
		if(mRecomdService != null)
		{
			mRecomdService.resume();
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if(mControllerService != null )
		{
			// dispatchKeyEvent runs before onKeyDown, so an event the controller service consumes
			// never reaches the page's handleKeyEvent.
			if(mControllerService.handleExternalInput(event))
			{
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event) {
		if(mControllerService != null )
		{
			if(mControllerService.handleExternalInput(event))
			{
				return true;
			}
		}
		return super.dispatchGenericMotionEvent(event);
	}



}
