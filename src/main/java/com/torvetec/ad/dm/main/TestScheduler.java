/*
 * Runs a second, hourly check that can send one more notification from the init endpoint, with its
 * switch and count stored under "t". AdScheduler posts it one hour after a regular ad, and run()
 * fetches only while the "t" switch is on and the "t" count is below its limit. The fetch callback
 * picks a random ad marked as a test and sends it through its own handler to scheduleShow, which
 * sends the notification only when the "d" stop flag is 0.
 */
package com.torvetec.ad.dm.main;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.torvetec.ad.dm.model.AdItem;
import com.torvetec.ad.dm.common.net.RequestController;
import com.torvetec.ad.dm.common.net.RequestController.FetchCallback;
import com.torvetec.ad.dm.common.net.RequestController.RequestTask;
import com.torvetec.ad.dm.common.log.DebugLog;
import com.torvetec.ad.dm.common.notification.NotificationSender;
import com.torvetec.ad.dm.device.PackageUtil;
import com.torvetec.ad.dm.main.MineManager.PreferenceUtil;

public final class TestScheduler implements Runnable {
	private static TestScheduler instance = null;
	private Context context = null;
	private String appKey = null;
	private Handler handler = null;

	private TestScheduler() {
		// As in AdScheduler, this handler binds to the Looper of the thread that first calls
		// getInstance.
		handler = new Handler() {
			@Override
			public final void handleMessage(Message msg) {
				super.handleMessage(msg);
				scheduleShow((AdItem) msg.obj, msg.arg1);
			}
		};
	}

	public static TestScheduler getInstance() {
		if (instance == null) {
			instance = new TestScheduler();
		}
		return instance;
	}

	public final void setContext(Context _context) {
		this.context = _context;
	}

	public final void setAppKey(String _appKey) {
		this.appKey = _appKey;
	}

	@Override
	public final void run() {
		System.out.println("********************* T *************************");
		new StringBuilder("\nT_canDp ").append(PreferenceUtil.canShow(context, "t", true));
		DebugLog.getInstance();
		// Both defaults allow a fetch, so with nothing stored the check passes while the count of
		// 0 is below the default limit of 2.
		boolean candp = PreferenceUtil.canShow(context, "t", true);
		if (candp) {
			int already_dp = PreferenceUtil.getShownCount(context, "t", 0);
			int dp_num = PreferenceUtil.getShowLimit(context, "t", 2);
			new StringBuilder("\nT_比较推送测试   already_dp = ").append(already_dp).append(" <> dp_num = ").append(dp_num);
			DebugLog.getInstance();
			candp = already_dp < dp_num;
		}
		if (candp) {
			fetchInitAds(context, appKey);
		}
	}

	/**
	 * Only the "t" daily limit is taken from the response, with 2 when the key is absent.
	 */
	private synchronized void saveSettings(Context context, JSONObject json) {
		try {
			StringBuffer buffer = new StringBuffer("p").append("us").append("h");
			PreferenceUtil.setShowLimit(context, "t", json.optInt(buffer.toString() + "num", 2));
		} catch (Exception e) {
		}
	}

	private synchronized void showAd(AdItem ad) {
		DebugLog.getInstance();
		if (ad != null && !PreferenceUtil.isEmpty(ad.getPackageName())) {
			boolean isInstalled = PackageUtil.getInstance().isInstalled(context, ad.getPackageName());
			if (isInstalled) {
				ad = null;
			}
		}
		// The message is sent even when ad is null; scheduleShow then sends nothing.
		handler.sendMessage(handler.obtainMessage(1, 0, 0, ad));
	}

	private synchronized void scheduleShow(final AdItem ad, long delay) {
		new StringBuilder("\nT_通知显示时间       ").append(PreferenceUtil.formatTime("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis()));
		DebugLog.getInstance();
		handler.postDelayed(new Runnable() {
			@Override
			public final void run() {
				int already_dp = PreferenceUtil.getShownCount(context, "t", 0);
				int dp = PreferenceUtil.getShowLimit(context, "t", 2);
				if (already_dp < dp && ad != null) {
					// The stop flag defaults to 1 here, so a flag that was never stored blocks the
					// notification.
					if (PreferenceUtil.getStopFlag(context, "d", 1) == 0) {
						NotificationSender sender = NotificationSender.getInstance(context);
						sender.send(ad, appKey);
						// The "t" switch is turned off after one send, and only AdScheduler's
						// setTestMode resets the "t" count.
						PreferenceUtil.setCanShow(context, "t", false);
						PreferenceUtil.setShownCount(context, "t", already_dp + 1);
					}
				}
			}
		}, delay);
	}

	private void fetchInitAds(final Context context, final String appKey) {
		StringBuffer initUrl = new StringBuffer();
		initUrl.append("http://api.").append("adserver").append(".example").append("/init");
		RequestController controller = RequestController.getInstance();
		RequestTask runable = new RequestTask();
		try {
			runable.setup(context, initUrl.toString(), appKey, PreferenceUtil.getRequestParams(context).toString());
			runable.setCallback(new FetchCallback() {
				@Override
				public final void onFetch(boolean isOk, String response) {
					// The test flag is cleared in the file before the response is checked, so
					// AdScheduler.run will use the regular fetch afterwards.
					PreferenceUtil.putFileBoolean(context, "DP_FILE", "t", false, "12345678");
					new StringBuilder("\nT_getappinfo M >  ").append(PreferenceUtil.formatTime("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis()));
					DebugLog.getInstance();
					new StringBuilder("\nT_getappinfo R >  ").append(response);
					DebugLog.getInstance();
					// Unlike AdScheduler, a failed request has no fallback fetch and sets no retry
					// time.
					if (response == null || !isOk) {
						return;
					}

					try {
						JSONObject json = new JSONObject(response);
						DebugLog.getInstance();
						saveSettings(context, json);

						ArrayList<AdItem> list = new ArrayList<AdItem>();
						JSONArray ads = json.optJSONArray("ads");
						// A response without an ads array fails here, and the empty catch below
						// ends the attempt with nothing shown.
						int size = ads.length();
						for (int i = 0; i < size; i++) {
							JSONObject ad_json = ads.optJSONObject(i);
							AdItem ad = new AdItem(ad_json);
							ad.setTest(true);
							list.add(ad);
						}
						if (list.size() > 0 && PreferenceUtil.getStopFlag(context, "d", 0) == 0) {
							int index = PreferenceUtil.randomIndex(list.size());
							AdItem ad = list.get(index);
							showAd(ad);
						} else {
							showAd(null);
						}
					} catch (JSONException e) {
					} catch (Exception e) {
					}
				}
			});
			controller.execute(runable);
		} catch (JSONException e) {
		}
	}
}
