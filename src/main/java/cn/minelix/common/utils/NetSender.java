/*
 * Posts a JSON body to a URL on a background thread and retries failures. sendToRemote stores the
 * URL and body in fields, then starts a thread that posts through NetTool and passes the reply to
 * the handler under the "value" key. The handler starts another attempt when the reply is "error".
 */
package cn.minelix.common.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONObject;

public class NetSender 
{
	private String _url;
	private JSONObject _json;
	/**
	 * Counts retries of the current send; reset when it ends, so each send gets two retries.
	 */
	private int _retryCount = 0;
	
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			
			String reply = msg.getData().getString("value");
			
			// retry a failed request at most twice
			if (reply.equals("error") && _retryCount < 2)
			{
				_retryCount++;
				new Thread(runnable).start();
			}
			else
			{
				_retryCount = 0;
			}
		}
	};
	
	Runnable runnable = new Runnable() 
	{
		@Override
		public void run() 
		{
			String reply;
			try 
			{
				reply = new NetTool().sendPostJsonRequest(_url, _json, "UTF-8");
			} 
			catch (Exception e)
			{
				Log.d("app", e.toString());
				// A thrown exception becomes "error", which the handler's retry check looks for.
				reply = "error";
			}
			
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("value", reply);
			msg.setData(data);
			// The reply is handed to the handler, which runs on the looper of the thread that
			// created this object.
			handler.sendMessage(msg);
			
		}
	};
	
	public void sendToRemote(String url, JSONObject json)
	{
		_url = url;
		_json = json;
		
		// The fields are set first because the runnable reads them on each attempt.
		new Thread(runnable).start();
		
	}
}
