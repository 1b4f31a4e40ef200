package cn.minelix.common.utils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetTool {

	/**
	 * Posts the JSON as the request body and returns the reply body; a status other than 200 throws.
	 */
	public String sendPostJsonRequest(String url, JSONObject json, String charset) throws Exception
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try
		{
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=" + charset);
			OutputStream out = connection.getOutputStream();
			out.write(json.toString().getBytes(charset));
			out.close();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1)
			{
				body.write(buffer, 0, len);
			}
			in.close();
			return body.toString(charset);
		}
		finally
		{
			connection.disconnect();
		}
	}
}
