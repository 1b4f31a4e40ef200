/*
 * Runs one HTTP POST of form-encoded parameters to a URL on whatever thread executes it, and
 * reports progress to a TaskManager callback. run marks the task running, notifies state 11, calls
 * executeRequest, then notifies the final state, 0 for an HTTP 200 and -1 for anything else, with
 * the response body kept in webContent only on success. stopRequest drops the callback and sets
 * the stop flag, so a task not yet started returns at once and a running one delivers no further
 * notifications. Tasks can be copied or saved to and restored from a Bundle; equality uses only
 * taskId and token.
 */
package com.brisato.lib.utils;

import android.os.Bundle;
import android.os.SystemClock;

import com.brisato.lib.controller.GlobalLog;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class NetworkTask implements Runnable {

    /**
     * web status or connection error status
     */
    private int webStatus = -1;

    /**
     * Caller-chosen identifier; together with token it decides equals and hashCode.
     */
    public int taskId = -1;

    /**
     * Set true by run; executeRequest refuses to send and notifyState stays silent while it is
     * false.
     */
    public boolean isRun = false;

    public String url;

    public Object attach;

    /**
     * the web contents
     */
    public String webContent;

    // task state: 10 created, 11 started, 0 success, -1 running or failed
    public int state = 10;

    public String token = null;

    public String verify = null;
    
    /**
     * Only carried through copies and Bundles; nothing here reads it.
     */
    public boolean isContinQueue = false;

    /**
     * Set by stopRequest; once true, run returns before doing anything and isRunning reports
     * false.
     */
    public boolean isReqStop = false;

    /**
     * Network Task Constructor
     * 
     * @param taskId
     *            task id
     */
    public NetworkTask(int taskId) {
        this.taskId = taskId;
    }

    /**
     * Network Task Constructor
     * 
     * @param taskId
     *            task id
     * @param url
     *            web api url
     */
    public NetworkTask(int taskId, String url) {
        this.taskId = taskId;
        this.url = url;
    }

    /**
     * Copy network task
     * 
     * @param task
     *            source network task
     */
    public NetworkTask(NetworkTask task) {
        this.taskId = task.taskId;
        this.url = task.url;
        // The callback is not copied, so the copy reports nothing until setCallback is called.
        this.jsonStr = task.jsonStr;

        // The copy gets its own Hashtable, so later putParam calls on either task do not affect
        // the other.
        if (task.params != null) {
            this.params = new Hashtable<String, String>();
            if (null != task.params && task.params.size() > 0) {
                this.params.putAll(task.params);
            }
        }
        this.state = task.state;
        this.isRun = task.isRun;
        this.webContent = task.webContent;
        this.webStatus = task.webStatus;
        this.attach = task.attach;
        this.token = task.token;
        this.isContinQueue = task.isContinQueue;
        this.isReqStop = task.isReqStop;
    }
    
    /**
     * Construct form bundle
     * @param bundle
     */
	public NetworkTask(Bundle bundle){
		// Reads the same keys getBundle writes; parameters are not in the bundle, so the restored
		// task starts with the empty map from the field initializer. A missing state key reads as
		// 0.
		this.url =bundle.getString("url");
		this.jsonStr = bundle.getString("json_str");
		this.webContent = bundle.getString("web_content");
		this.token = bundle.getString("token");
		this.state = bundle.getInt("state");
		this.verify = bundle.getString("verify");
		this.taskId = bundle.getInt("task_id",-1);
		this.webStatus = bundle.getInt("web_status",-1);
		this.isRun = bundle.getBoolean("is_run");
		this.isContinQueue = bundle.getBoolean("is_contin_queue");
		this.isReqStop = bundle.getBoolean("is_req_stop");
	}

    private boolean executeRequest() {
        // Sends nothing unless url and params are set and run has marked the task running; the
        // else branch then reports webStatus -1.
        if (this.url != null && params != null && this.isRun) {
            // State is -1 while the request is in flight and stays so unless a 200 arrives.
            this.state = -1;
            this.webContent = null;
            GlobalLog.e("URL: " + url);
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(url);

            List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>();

            Set<String> set = params.keySet();
            for (String key : set) {
                String value = (String) params.get(key);
                nameValuePairList.add(new BasicNameValuePair(key, value));
                GlobalLog.e(key + "|" + value);
            }
            GlobalLog.e("jsonKey : " + params.toString());
            try {
                // UTF-8 form encoding; if the entity cannot be built the POST goes out with no
                // body.
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairList, HTTP.UTF_8));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            HttpResponse response = null;
            try {
                // 10s timeout(connection & socket)
                httpclient.getParams().setIntParameter(HttpConnectionParams.SO_TIMEOUT, 10000);
                httpclient.getParams().setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 10000);
                response = httpclient.execute(httpPost);
                int statusCode = response.getStatusLine().getStatusCode();
                HttpEntity entity = response.getEntity();
                if (null != entity) {
                    // The body is read for every status so error pages can be logged, but it is
                    // cleared below unless the status was 200.
                    this.webContent = EntityUtils.toString(entity);

                    if (webContent != null) {
                        GlobalLog.e("res content: " + webContent);
                    }

                }
                // Only 200, 404 and 500 are recorded; any other status leaves webStatus unchanged,
                // so a first request answered with 302 keeps -1 and counts as failure.
                switch (statusCode) {
                    case HttpStatus.SC_OK:
                        webStatus = HttpStatus.SC_OK;
                        break;
                    case HttpStatus.SC_NOT_FOUND:
                        webStatus = HttpStatus.SC_NOT_FOUND;
                        break;
                    case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                        webStatus = HttpStatus.SC_INTERNAL_SERVER_ERROR;
                        break;
                }
            } catch (ClientProtocolException e) {
                // Catch order matters because each exception is an IOException subclass: a connect
                // timeout gives 901, a read timeout (an InterruptedIOException) gives 902, other
                // I/O errors 903.
                webStatus = 900;
            } catch (ConnectTimeoutException e) {
                webStatus = 901;
            } catch (InterruptedIOException e) {
                webStatus = 902;
            } catch (IOException e) {
                webStatus = 903;
            } catch (Exception e) {
                webStatus = -1;
            }

            GlobalLog.e("server connect error" + webStatus);

            if (webStatus == HttpStatus.SC_OK) {
                this.state = 0;
                return true;
            } else {
                if (null != webContent) {
                    GlobalLog.e("Network Error: " + webContent);
                }
            }
            // Failure leaves webContent null so callers never mistake an error page for a result.
            this.webContent = null;
        } else {
            webStatus = -1;
        }
        this.state = -1;
        return false;
    }

    /**
     * Get request parameter
     *
     * @param key
     *            parameter name
     * @return parameter value
     */
    public final String getParam(String key) {
        if (params == null) {
            return null;
        } else {
            return (String) params.get(key);
        }
    }

    protected TaskManager callback;

    /**
     * set task callback
     * 
     * @param callback
     */
    public void setCallback(TaskManager callback) {
        this.callback = callback;
    }

    /**
     * Set request parameter
     * 
     * @param key
     *            name
     * @param value
     *            value
     */
    public final void putParam(String key, String value) {
        // Creates a Hashtable when params is null; a null value is stored as "" because Hashtable
        // rejects nulls.
        if (params == null) {
            params = new Hashtable<String, String>();
        }
        if (value == null) {
            value = "";
        }
        params.put(key, value);
    }
    
    /**
     * Starts as an empty HashMap, so a task with no putParam calls still posts an empty form.
     */
    private Map params = new HashMap();

    // Others

    /**
     * stop the running {@link NetworkTask}
     */
    public void stopRequest() {
        GlobalLog.e("Network Task REQ STOP");
        // Clearing the callback before the flags means a request already in progress finishes
        // silently instead of reporting its result.
        callback = null;
        this.isRun = false;
        this.isReqStop = true;

    }

    /**
     * Notify task state.
     */
    protected void notifyState() {
        GlobalLog.e("send message: " + this.taskId + " state: " + this.state);
        // Delivered only while isRun is true and a callback is set, so notifications before run
        // starts or after stopRequest are dropped.
        if (this.isRun && callback != null) {
            callback.onTaskStateChanged(state, this);
        }
    }

    private String jsonStr;

    /**
     * Returns the task state: 0 after a successful request, -1 on failure or while running, 11
     * during startup.
     */
    public final int getResCode() {
        return this.state;
    }

    /**
     * get web content
     * 
     * @return content
     */
    public final String getWebContent() {
        return this.webContent;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        NetworkTask other = (NetworkTask) obj;
        // Two tasks with the same id and token are equal even if their URLs or parameters differ.
        if (taskId != other.taskId)
            return false;
        if (token == null) {
            if (other.token != null)
                return false;
        } else if (!token.equals(other.token))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the same two fields as equals, so equal tasks hash alike in maps and sets.
        result = prime * result + taskId;
        result = prime * result + ((token == null) ? 0 : token.hashCode());
        return result;
    }

    /**
     * True from the start of run until stopRequest is called.
     */
    public final boolean isRunning() {
        return this.isRun && !this.isReqStop;
    }

    /**
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        // A task stopped before it runs exits without any notification.
        if (isReqStop) {
            GlobalLog.w("HAS REQ STOP");
            return;
        }
        if (url == null) {
            // A missing URL fails immediately; the notice reaches the callback only if isRun was
            // already true, for example in a task copied from a running one.
            this.state = -1;
            notifyState();
            return;
        }

        // Must be set before the start notification, or notifyState would drop it.
        this.isRun = true;

        // send message to inform start state
        this.state = 11;
        notifyState();
          
        // Guards against params being null so executeRequest does not reject the task for lack of
        // parameters.
        if (params == null) {
            params = new HashMap();
        }
 
        long startTime = SystemClock.uptimeMillis();
        // The boolean result is not needed here because executeRequest records the outcome in
        // state, webStatus and webContent.
        executeRequest();
        GlobalLog.d("EXE TIME: " + (SystemClock.uptimeMillis() - startTime) + " STATUS: " + webStatus);
        GlobalLog.i("WEB RES: " + webContent);

        // send message to inform the state
        notifyState();
      
    }

    @Override
    public String toString() {
        return "NetworkTask [mWebStatus=" + webStatus + ", taskId=" + taskId + ", isRun=" + isRun + " url=" + url + ", verify=" + verify + ", jsonStr=" + jsonStr
                + ", attach=" + attach + ", webContent=" + webContent + ", state=" + state + ", token=" + token + ", jsonKey=" + params + "]";
    }
    
    /**
     * Get bundle for save state
     * @return
     */
    public Bundle getBundle(){
    	// Writes the same keys the Bundle constructor reads; params, attach and the callback are
    	// not saved.
    	Bundle b = new Bundle();
    	b.putString("url", this.url);
    	b.putString("json_str", this.jsonStr);
    	b.putString("web_content", this.webContent);
    	b.putString("token",this.token);
    	b.putInt("state", this.state);
    	b.putString("verify", this.verify);
    	b.putInt("task_id", this.taskId);
    	b.putInt("web_status", this.webStatus);
    	b.putBoolean("is_run", this.isRun);
    	b.putBoolean("is_contin_queue",this.isContinQueue);
    	b.putBoolean("is_req_stop",this.isReqStop);
    	return b;
    }
}
