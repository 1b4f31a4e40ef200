/*
 * Returns one controller service per context, creating it on first request and caching it in the
 * shared map inherited from Controller. Creation and lookup run under a lock on that map, so
 * concurrent callers with the same context get the same instance.
 */
package com.brisato.lib.controller;

import android.content.Context;

/**
 * 
 * @className InternalController 
 * @description brisato vr内部手柄服务接口使用类
 *
 */
public class InternalController extends Controller{

	/**
	 * @description 获取内部服务接口
	 */
	public static ControllerService getControllerService(Context context)
	{
		if(context == null)
			return null;
		
		synchronized (mControllerServiceMap) {
			// The key is context.toString(), so two objects with equal string forms share one
			// service.
			ControllerService service = mControllerServiceMap.get(context.toString());
			if(service  == null )
			{
				service = new ControllerServiceImpl(true,context);
				mControllerServiceMap.put(context.toString(), service);	
			}		
			return service;
		}
	}
	
	/**
	 * @description 获取内部服务接口
	 * @param context 上下文
	 * @param isUnity 是否使用Unity模式
	 */
	public static ControllerService getControllerService(Context context,boolean isUnity)
	{
		if(context == null)
			return null;
		synchronized (mControllerServiceMap) {
			// The first call for a context decides isUnity; later calls return the cached service
			// whatever isUnity they pass.
			ControllerService service = mControllerServiceMap.get(context.toString());
			if(service  == null )
			{
				service = new ControllerServiceImpl(true,isUnity,context);
				mControllerServiceMap.put(context.toString(), service);
			}
			return service;
		}
		
	}
}
