/*
 * Native activity that registers the cached controller service for itself and routes input through
 * it before the exit manager and the framework. Keys go to the controller service first, then to
 * the exit manager, then to the default dispatch, and generic motion skips the exit manager.
 * Controller key-downs and activity results also pass through the exit manager. The service is
 * enabled in onResume, disabled in onPause, and unregistered and dropped in onDestroy.
 */
package com.brisato.lib.controller;

import android.app.NativeActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

@SuppressWarnings("deprecation")
public class NativeControllerActivity extends NativeActivity implements OnKeyListener,OnSimpleStickListener{

	protected static final String TAG = "BRISATO SDK";
	private ControllerService mControllerService;
	private ExitManager exitManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The exit manager is taken from this same service, so it is only used after the service
		// exists.
		mControllerService = Controller.getControllerService(this);
		mControllerService.setKeyListener(this);
		mControllerService.setSimpleStickListener(this);
		
		exitManager = mControllerService.getExitManager();

		// The listener is installed before register() so the readiness result is not missed.
		mControllerService.setControllerServiceListener(new ControllerService.OnControllerSeviceListener() {
			
			@Override
			public void onControllerServiceReady(boolean isSuccess) {
				GlobalLog.d("Brisato REG RESULT: "+ isSuccess);
			}
		});
		// A failed registration is only printed; the activity keeps running and still routes input
		// to the service.
		try {
			mControllerService.register();
		} catch (ControllerServiceException e) {
			e.printStackTrace();
		}

	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		
		GlobalLog.d("DISPATCH IN UNITY: "+ event);
		
		if(mControllerService != null){
			if(mControllerService.handleExternalInput(event))
			{
				return true;
			}
		}
		
		// Reached only when the controller service did not consume the event.
		if(exitManager != null && exitManager.handleKeyEvent(event.getKeyCode(), event.getAction())){
			return true;
		}
		
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent ev) {
		if(mControllerService != null && mControllerService.handleExternalInput(ev)){
			return true;
		}
		return super.dispatchGenericMotionEvent(ev);
	}

	 @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result the exit manager handles skips the superclass call.
		if(exitManager != null && exitManager.handleActivityResult(requestCode, resultCode)){
			return;
		}
		 super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mControllerService != null)
		{
			mControllerService.unregister();
			mControllerService = null;
		}
	}
	

	@Override
	protected void onPause() {
		super.onPause();
		if(mControllerService != null)
		{
			mControllerService.setEnable(false);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(mControllerService != null)
		{
			mControllerService.setEnable(true);
		}
	}

	@Override
	public void onControllerKeyDown(int playerOrder, int keycode, ControllerKeyEvent event) {
		GlobalLog.d("ON CONTROLLER KEY DOWN: " + keycode);
		
		// Controller keys go to the exit manager as well as framework keys. Nothing else handles a
		// key-down, so the early return changes nothing.
		if(exitManager != null && exitManager.handleKeyEvent(keycode, event.getAction())){
			return;
		}
		
	}

	@Override
	public void onControllerKeyUp(int playerOrder, int keycode, ControllerKeyEvent event) {
		
	}

	@Override
	public void onLeftStickChanged(int playerOrder, float xAxis, float yAxis) {
		
		
	}

	@Override
	public void onRightStickChanged(int playerOrder, float xAxis, float yAxis) {
		
	}
}
