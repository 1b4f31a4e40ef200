/*
 * Describes a multi-touch event as parallel arrays of pointer ids and screen-relative positions,
 * mirrored into the inherited data bundle for rebuilding through the Bundle constructor.
 * getMotionEvent turns it back into an Android MotionEvent. It returns a stored copy if
 * setTouchEvent supplied one, and otherwise synthesises an event whose pointers are scaled by the
 * max screen size and built for the running SDK level.
 */
package com.brisato.lib.controller;

import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;

import com.brisato.lib.AppUtils;

import java.util.Arrays;

public class TouchEvent extends BaseEvent {

	/**
	 * @Descritpion 触摸动作-down
	 */
	public static final int ACTION_DOWN = MotionEvent.ACTION_DOWN;

	/**
	 * @Descritpion 触摸动作-up
	 */
	public static final int ACTION_UP = MotionEvent.ACTION_UP;

	/**
	 * @Descritpion 触摸动作-move
	 */
	public static final int ACTION_MOVE = MotionEvent.ACTION_MOVE;

	/**
	 * @Descritpion 触摸动作-取消
	 */
	public static final int ACTION_CANCEL = MotionEvent.ACTION_CANCEL;

	/**
	 * @Descritpion 多指触摸操作-手指down
	 */
	public static final int ACTION_POINT_DOWN = MotionEvent.ACTION_POINTER_DOWN;

	/**
	 * @Descritpion 多指触摸操作-手指up
	 */
	public static final int ACTION_POINT_UP = MotionEvent.ACTION_POINTER_UP;

	/**
	 * @Descritpion 触摸动作
	 */
	private int action;

	/**
	 * 触控id
	 */
	private int actionId;
	/**
	 * 触控点数量
	 */
	private int pointLen;
	/**
	 * Pixel size that the location ratios are multiplied by in getMotionEvent.
	 */
	private int maxScreenW;
	private int maxScreenH;
	/**
	 * 各触控点id
	 */
	private int[] ids;
	/**
	 * Indexed by pointer index in step with ids, so both arrays must be at least as long as ids.
	 */
	private float[] locRatioX;
	private float[] locRatioY;
	
	/**
	 * 原始触摸事件
	 */
	private MotionEvent motionEvent;

	public TouchEvent() {

	}

	public int getActionId() {
		return actionId;
	}

	public void setActionId(int actionId) {
		this.actionId = actionId;
		data.putInt("actionId", actionId);
	}

	public TouchEvent(Bundle bundle) {
		super(bundle);
		action = bundle.getInt("action");
		actionId = bundle.getInt("actionId");
		pointLen = bundle.getInt("pointLen");
		ids = bundle.getIntArray("ids");
		locRatioX = bundle.getFloatArray("locX");
		locRatioY = bundle.getFloatArray("locY");
		maxScreenH = bundle.getInt("maxH");
		maxScreenW = bundle.getInt("maxW");
		motionEvent = bundle.getParcelable("event");
	}

	/**
	 * Each setter also writes data. The event time is the uptime at construction, and pointLen
	 * ends up as ids.length.
	 */
	public TouchEvent(int playerOrder, int action, int actionId, int[] ids,
			float[] locX, float[] locY, int maxW, int maxH) {
		super(playerOrder);
		setAction(action);
		setActionId(actionId);
		setEventTime(SystemClock.uptimeMillis());
		setIds(ids);
		setLocRatioX(locX);
		setLocRatioY(locY);
		setMaxScreenH(maxH);
		setMaxScreenW(maxW);
		setPointLen(ids.length);
		setPlayerOrder(playerOrder);
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
		data.putInt("action", action);
	}

	public int[] getIds() {
		return ids;
	}

	public void setIds(int[] ids) {
		if (ids == null)
			return;
		// A null array is ignored and the old ids and pointLen are kept. Otherwise a copy is
		// stored, so later changes to the caller's array do not affect this event.
		this.ids = Arrays.copyOf(ids, ids.length);
		data.putIntArray("ids", this.ids);
		data.putInt("pointLen", this.ids.length);
	}

	public float[] getLocRatioX() {
		return locRatioX;
	}

	public void setLocRatioX(float[] locRatioX) {
		// Throws on null, unlike setIds.
		this.locRatioX = Arrays.copyOf(locRatioX, locRatioX.length);
		data.putFloatArray("locX", locRatioX);
	}

	public float[] getLocRatioY() {
		return locRatioY;
	}

	public void setLocRatioY(float[] locRatioY) {
		this.locRatioY = Arrays.copyOf(locRatioY, locRatioY.length);
		data.putFloatArray("locY", locRatioY);
	}

	public int getMaxScreenW() {
		return maxScreenW;
	}

	public void setMaxScreenW(int w) {
		maxScreenW = w;
		data.putInt("maxW", w);
	}

	public int getMaxScreenH() {
		return maxScreenH;
	}

	public void setMaxScreenH(int h) {
		maxScreenH = h;
		data.putInt("maxH", h);
	}

	public int getPointLen() {
		return pointLen;
	}

	public void setPointLen(int pointLen) {
		this.pointLen = pointLen;
		data.putInt("pointLen", pointLen);
	}

	@Override
	public String toString() {
		return "TouchEvent [action=" + action + ", actionId=" + actionId
				+ ", pointLen=" + pointLen + ", ids=" + Arrays.toString(ids)
				+ ", locRatioX=" + Arrays.toString(locRatioX) + ", locRatioY="
				+ Arrays.toString(locRatioY) + ", maxScreenW=" + maxScreenW
				+ ", maxScreenH=" + maxScreenH + "]";
	}
	
	/**
	 * android版本专用
	 */
	public void setTouchEvent(MotionEvent event){
		if(event == null){
			return;
		}
		
		// Stores a copy, so the caller may recycle its own event. Once set, getMotionEvent returns
		// it instead of synthesising one.
		this.motionEvent = MotionEvent.obtain(event);
		data.putParcelable("event", motionEvent);
	}
	
	/**
	 * android版本专用
	 */
	public MotionEvent getMotionEvent(){

		// The synthesised event is new on every call and stamped with the current uptime, not the
		// stored event time.
		if(this.motionEvent == null){
			long actionTime = SystemClock.uptimeMillis();
			
			// No locations means no pointer to build, so null is returned.
			if(locRatioX.length == 0){
				return null;
			}
			
			// target stays 0 when no id equals actionId.
			int target = 0;
			int motionAction = action;
			//根据不同版本得到MotionEvent
			if(AppUtils.getSdkVersion() < Build.VERSION_CODES.GINGERBREAD){
				//添加压力和尺寸
				return MotionEvent.obtain(actionTime, actionTime, action, locRatioX[0] * maxScreenW, locRatioY[0] * maxScreenH, 0.6f, 0.3f, BRISATO_EVENT_META_DATA, 0, 0, deviceId, 0); 
			}else if(AppUtils.getSdkVersion() < Build.VERSION_CODES.ICE_CREAM_SANDWICH){
				// Ratios become pixels: ratio 0.5 with maxScreenW 1920 gives x 960.
				PointerCoords[] pointerCoords = new PointerCoords[ids.length];
				int[] pointerIds = new int[ids.length];
				for (int i = 0; i < pointerIds.length; i++) {
					pointerIds[i] = ids[i];
					//找到对应Id实际操作手指
					if(pointerIds[i] == actionId){
						target = i;
					}
					//初始化坐标
					pointerCoords[i] = new PointerCoords();
					pointerCoords[i].x = locRatioX[i] * maxScreenW;
					pointerCoords[i].y = locRatioY[i] * maxScreenH;
					//添加压力和尺寸
					pointerCoords[i].pressure = 0.68f;
					pointerCoords[i].size = 0.6f;
					pointerCoords[i].setAxisValue(MotionEvent.AXIS_X, locRatioX[i] * maxScreenW);
					pointerCoords[i].setAxisValue(MotionEvent.AXIS_Y, locRatioY[i] * maxScreenH);
				}
				//up动作 非首个手指抬起时转为多指up
				if (action == MotionEvent.ACTION_UP && actionId > 0) {
					// Pointer index goes in bits 8 and up, e.g. index 2 gives ACTION_POINTER_UP |
					// 0x200.
					motionAction = MotionEvent.ACTION_POINTER_UP | (target << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
				}
				//down动作
				if (action == MotionEvent.ACTION_DOWN && actionId > 0) {
					motionAction = MotionEvent.ACTION_POINTER_DOWN | (target << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
				}
				// Every pointer is reported with source SOURCE_TOUCHSCREEN.
				return MotionEvent.obtain(actionTime, actionTime, motionAction, pointerIds.length, pointerIds, pointerCoords, BRISATO_EVENT_META_DATA,
						0, 0, deviceId, 0, InputDevice.SOURCE_TOUCHSCREEN, 0); 
			}else{
				// Same steps as the branch above, using the PointerProperties form of obtain with
				// each pointer marked as a finger.
				PointerProperties[] pointerProperties = new PointerProperties[ids.length];
				PointerCoords[] pointerCoords = new PointerCoords[ids.length];
				for (int i = 0; i < ids.length; i++) {
					pointerProperties[i] = new PointerProperties(); 
					pointerProperties[i].clear(); 
					pointerProperties[i].id = ids[i];
					//找到对应Id实际操作手指
					if(actionId == ids[i]){
						target = i;
					}
					pointerProperties[i].toolType = MotionEvent.TOOL_TYPE_FINGER; 
					
					//初始化坐标
					pointerCoords[i] = new PointerCoords();
					pointerCoords[i].x = locRatioX[i] * maxScreenW;
					pointerCoords[i].y = locRatioY[i] * maxScreenH;
					//添加压力和尺寸
					pointerCoords[i].pressure = 0.68f;
					pointerCoords[i].size = 0.6f;
					pointerCoords[i].setAxisValue(MotionEvent.AXIS_X, locRatioX[i] * maxScreenW);
					pointerCoords[i].setAxisValue(MotionEvent.AXIS_Y, locRatioY[i] * maxScreenH);
				}
				//up动作 非首个手指抬起时转为多指up
				if (action == MotionEvent.ACTION_UP && actionId > 0) {
					motionAction = MotionEvent.ACTION_POINTER_UP | (target << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
				}
				//down动作
				if (action == MotionEvent.ACTION_DOWN && actionId > 0) {
					motionAction = MotionEvent.ACTION_POINTER_DOWN | (target << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
				}
				return MotionEvent.obtain(actionTime, actionTime, motionAction, pointerProperties.length, pointerProperties, pointerCoords, BRISATO_EVENT_META_DATA,
						0, 0, 0, deviceId, 0, InputDevice.SOURCE_TOUCHSCREEN, 0); 
			}
		}else{
			return motionEvent;
		}
	}

	@Override
	public String getUnityMessage() {
		// Touch events send an empty message.
		return "";
	}


}
