/*
 * Carries a pointer position, action and screen bounds for one player, mirroring each setter into
 * the inherited data bundle so the event can be rebuilt through the Bundle constructor. It can
 * also keep a copy of the source MotionEvent, which recycle() releases.
 */
package com.brisato.lib.controller;

import android.os.Bundle;
import android.view.MotionEvent;

import java.util.Locale;

public class MouseEvent extends BaseEvent {

	public int action ;
	public float x,y;
	private int maxScreenW;
	private int maxScreenH;
	private MotionEvent originEvent;
	public static final int ACTION_HOVER_MOVE = 7;
	public static final int ACTION_HOVER_ENTER = 9;
	public static final int ACTION_HOVER_EXIT = 10;
	
	public MouseEvent()
	{
		
	}
	
	public MouseEvent(MotionEvent event)
	{
		this.action = event.getAction();
		// obtain makes an owned copy, so the caller may recycle its own event. Unlike the setters,
		// this constructor writes nothing into data.
		this.originEvent = MotionEvent.obtain(event);
		this.x = event.getX();
		this.y = event.getY();
	}
	
	/**
	 * A null argument leaves every field at its default.
	 */
	public MouseEvent(MouseEvent event)
	{
		if(event == null)
		{
			return ;
		}
		this.x = event.x;
		this.y = event.y;
		this.action = event.action;
		this.maxScreenH = event.maxScreenH;
		this.maxScreenW = event.maxScreenW;
		// The same MotionEvent object is shared, so recycle() on either event clears it for both.
		this.originEvent = event.originEvent;
	}
	
	public MouseEvent(Bundle bundle)
	{
		super(bundle);
		action = bundle.getInt("action");
		maxScreenH = bundle.getInt("maxH");
		maxScreenW = bundle.getInt("maxW");
		originEvent = bundle.getParcelable("event");
		x = bundle.getFloat("x",0.0f);
		y = bundle.getFloat("y",0.0f);
	}
	
	/**
	 * xRatio and yRatio are stored as given; the max screen size is not set here.
	 */
	public MouseEvent(int playerOrder,int action,float xRatio,float yRatio)
	{
		super(playerOrder);
		this.action = action;
		// Each value goes into data under the same key the Bundle constructor reads back.
		data.putInt("action", action);
		this.x = xRatio;
		data.putFloat("x", xRatio);
		this.y = yRatio;
		data.putFloat("y", yRatio);
	}
	
	
	public int getAction() {
		return action;
	}
	
	public void setAction(int action) {
		this.action = action;
		data.putInt("action", action);
	}
	
	public int getMaxScreenW() {
		return maxScreenW;
	}
	public int getMaxScrrenH() {
		return maxScreenH;
	}
	public MotionEvent getOriginEvent() {
		return originEvent;
	}
	public void setOriginEvent(MotionEvent originEvent) {
		this.originEvent = originEvent;
		data.putParcelable("event", originEvent);
	}
	public float getX() {
		return x;
	}
	public void setX(float x) {
		this.x = x;
		data.putFloat("x", x);
	}
	public float getY() {
		return y;
	}
	public void setY(float y) {
		this.y = y;
		data.putFloat("y", y);
	}
	
	public void setMaxScreenW(int w)
	{
		maxScreenW = w;
		data.putInt("maxW", w);
	}
	
	public void setMaxScrrenH(int h)
	{
		maxScreenH = h;
		data.putInt("maxH", maxScreenH);
	}
	
	public void recycle()
	{
		if(originEvent != null)
		{
			originEvent.recycle();
			originEvent = null;
		}
	}


	@Override
	public String getUnityMessage() {
		// Locale.US keeps a decimal point: x 0.5, y 0.25, player 1 gives "0.500000 0.250000 1".
		return String.format(Locale.US,"%f %f %d", x,y,playerOrder);
	}
}
