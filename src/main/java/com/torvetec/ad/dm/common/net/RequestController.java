/*
 * Sends a JSON body to a URL by POST on a new worker thread and reports the outcome through a
 * callback. A caller gets the shared controller and prepares a RequestTask with setup and
 * setCallback, then passes it to execute. The task's run does the HTTP exchange and calls the
 * callback on that worker thread, not on the caller's thread.
 */
package com.torvetec.ad.dm.common.net;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public final class RequestController {
	private static RequestController instance = null;

	public interface FetchCallback {
		void onFetch(boolean isOk, String response);
	}

	private RequestController() {
	}

	public static RequestController getInstance() {
		if (instance == null) {
			instance = new RequestController();
		}
		return instance;
	}

	/** 在工作线程中执行请求 */
	public final void execute(RequestTask task) {
		// The tests find pending fetches by this thread name "RequestTask" and wait for them.
		new Thread(task, "RequestTask").start();
	}

	public static final class RequestTask implements Runnable {
		private String url = null;
		private String body = null;
		private FetchCallback callback = null;

		public final void setup(Context context, String _url, String appKey, String params) throws JSONException {
			this.url = _url;
			// Adds the app key to the params object, replacing any existing "appkey" entry; params
			// must be JSON object text or setup throws JSONException.
			this.body = new JSONObject(params).put("appkey", appKey).toString();
		}

		public final void setCallback(FetchCallback _callback) {
			this.callback = _callback;
		}

		@Override
		public final void run() {
			String response = null;
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body.getBytes(StandardCharsets.UTF_8));
				}
				// Any status other than 200, or an IOException anywhere above, leaves response
				// null.
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					response = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
				}
			} catch (IOException e) {
			}
			// isOk is true only when a 200 body was read; the callback runs on failure too, so it
			// must be set before execute.
			callback.onFetch(response != null, response);
		}
	}
}
