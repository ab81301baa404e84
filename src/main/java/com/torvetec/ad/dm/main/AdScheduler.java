/*
 * Schedules at most a few ad notifications a day, keeping all of its state in preferences under
 * the "d" and "t" keys. run() resets the daily counters when the date changes, waits out the show
 * interval, checks the show rules, then fetches ads from the init endpoint (first attempt each
 * day) or the regular ad URL. Each fetch callback stores server settings, picks a random ad and
 * passes it to showAd, which checks the rules again. showAd then posts the ad to the handler, and
 * scheduleShow sends the notification on the handler's thread. The callback is told how many
 * seconds to wait before calling run() again, and it is asked to stop the service when the stop
 * flag is set.
 */
package com.torvetec.ad.dm.main;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.torvetec.ad.dm.model.AdItem;
import com.torvetec.ad.dm.common.config.ApiUrls;
import com.torvetec.ad.dm.common.net.RequestController;
import com.torvetec.ad.dm.common.net.RequestController.FetchCallback;
import com.torvetec.ad.dm.common.net.RequestController.RequestTask;
import com.torvetec.ad.dm.common.log.DebugLog;
import com.torvetec.ad.dm.common.notification.NotificationSender;
import com.torvetec.ad.dm.device.PackageUtil;
import com.torvetec.ad.dm.main.MineManager.PreferenceUtil;
import com.torvetec.ad.dm.main.MineService.ServiceCallback;

/**
 * One instance is shared, and setContext, setAppKey and setCallback must be called before run(),
 * because every preference call uses the stored context.
 */
public final class AdScheduler implements Runnable {
	private static AdScheduler instance = null;
	private Context context = null;
	private String appKey = null;
	private ServiceCallback callback = null;

	private Handler handler = null;

	private AdScheduler() {
		// A Handler made with no arguments binds to the Looper of the thread that first calls
		// getInstance, so scheduleShow and the notification always run on that thread.
		handler = new Handler() {
			@Override
			public final void handleMessage(Message msg) {
				super.handleMessage(msg);
				scheduleShow((AdItem) msg.obj, msg.arg1);
			}
		};
	}

	public static AdScheduler getInstance() {
		if (instance == null) {
			instance = new AdScheduler();
		}
		return instance;
	}

	public final void setContext(Context _context) {
		this.context = _context;
	}

	public final void setAppKey(String _appKey) {
		this.appKey = _appKey;
	}

	public final void setCallback(ServiceCallback _callback) {
		this.callback = _callback;
	}

	@Override
	public final void run() {
		DebugLog.getInstance();
		// The stamp is today's date at 07:00 whatever the hour now, so it changes only when the
		// calendar date changes, not at 7 a.m.; dividing by 1000 drops the unset millisecond
		// field.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 7);
		c.set(Calendar.MINUTE, 00);
		c.set(Calendar.SECOND, 00);
		long current = c.getTimeInMillis() / 1000;
		long previous = PreferenceUtil.getDayStamp(context, "d", 0L);
		new StringBuilder("\nD_比较时间   ").append(current).append(" != ").append(previous);
		DebugLog.getInstance();
		// On the first run of a new day (or the very first run, when the stored stamp is 0), the
		// shown count is set to zero, the show switch is turned on again and the init endpoint is
		// re-armed through setTestMode.
		if (current != previous) {
			PreferenceUtil.setDayStamp(context, "d", current);
			PreferenceUtil.setShownCount(context, "d", 0);
			PreferenceUtil.removeValue(context, "d", "alreadyopenlist");
			PreferenceUtil.setCanShow(context, "d", true);
			setTestMode(context, true);
			new StringBuilder("\nD_比较日期后     ").append(PreferenceUtil.getShownCount(context, "d", 0)).append("   ")
					.append(PreferenceUtil.canShow(context, "d", false));
			DebugLog.getInstance();
		}
		c.clear();

		int minutesLeft = remainingMinutes(PreferenceUtil.getInterval(context, "d", 60));
		new StringBuilder("\nD_LastDp ").append(minutesLeft);
		DebugLog.getInstance();
		if (minutesLeft > 0) {
			if (callback != null) {
				// The callback takes seconds, so 15 minutes left becomes a wait of 900.
				callback.resetDpTime(minutesLeft * 60);
			}
			return;
		}

		boolean canDp = shouldShowAd();
		if (!canDp) {
			if (callback != null) {
				callback.resetDpTime(PreferenceUtil.getInterval(context, "d", 60) * 60);
			}
			return;
		}

		// This flag is set by setTestMode; fetchInitAds clears it in its callback, so the init
		// endpoint is tried at most once per day, and later runs go straight to fetchAds.
		boolean test = PreferenceUtil.getFileBoolean(context, "DP_FILE", "t", true, "12345678");
		new StringBuilder("\nD_test ").append(test);
		DebugLog.getInstance();
		if (test) {
			fetchInitAds(context, appKey);
		} else {
			fetchAds(context, appKey);
		}
	}

	/**
	 * Returns the whole minutes still to wait, which may be zero or negative once overdue. With no
	 * stored show time, it records now as the last show and returns the full interval, so a fresh
	 * install waits one interval before its first ad. Example: interval 60, last show 45.5 minutes
	 * ago, elapsed 45, result 15.
	 */
	private int remainingMinutes(int dp_interval) {
		/*
		 * 计算距离上次展示还需等待的分钟数
		 */
		int remaining_time = dp_interval;
		long current = System.currentTimeMillis();
		long dp_time = PreferenceUtil.getLastShowTime(context, "d", 0L);
		if (dp_time == 0) {
			// 保存当前时间为最近一次的展示时间
			PreferenceUtil.setLastShowTime(context, "d", current);
		} else {
			// Integer division drops the partial minute, which can leave up to a minute more to
			// wait.
			int minutesPassed = (int) ((current - dp_time) / (1000 * 60));
			remaining_time = dp_interval - minutesPassed;
		}
		return remaining_time;
	}

	/**
	 * 检查是否可以展示 
	 */
	private boolean shouldShowAd() {
		/*
		 * 解析配置的展示时间段
		 */
		String start_time = PreferenceUtil.getFileString(context, "DP_FILE", "d" + "_starthour", "07:00", "12345678");
		String end_time = PreferenceUtil.getFileString(context, "DP_FILE", "d" + "_endhour", "24:00", "12345678");
		// Both bounds are absolute times for today, so the window is compared directly against
		// System.currentTimeMillis().
		long start = parseTimeOfDay(start_time);
		long end = parseTimeOfDay(end_time);

		/*
		 * 判断配置信息中的推送时间间隔，比较当前时间和最近一次的展示时间是否相差大于指定的分钟数
		 */
		long dptime = PreferenceUtil.getLastShowTime(context, "d", 0L);
		int interval = PreferenceUtil.getInterval(context, "d", 60);
		new StringBuilder("\nD_current - dptime ").append(PreferenceUtil.formatTime("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis()))
				.append(" - ").append(PreferenceUtil.formatTime("yyyy-MM-dd HH:mm:ss", dptime));
		DebugLog.getInstance();
		// The due point is rounded down to a whole minute and moved one minute earlier. Example:
		// last show at minute 1000, interval 60, allowed from minute 1059.
		long dueMinute = dptime / 60000 + interval - 1;
		boolean candp = dueMinute * 60000 <= System.currentTimeMillis();
		if (!candp) {
			return candp;
		}

		/* 检查展示开关 */
		boolean canShow = PreferenceUtil.canShow(context, "d", true);
		new StringBuilder("\nD_IsOpenWeb ").append(canShow);
		DebugLog.getInstance();
		if (!canShow) {
			return false;
		}

		/* 是否在时间段内 */
		new StringBuilder("\nD_是否在时间段  ").append(System.currentTimeMillis() < start).append(" || ")
				.append(System.currentTimeMillis() > end);
		DebugLog.getInstance();
		if (System.currentTimeMillis() < start || System.currentTimeMillis() > end) {
			return false;
		}

		/* 比较推送设置已经推送次数与配置推送数 */
		int already_dp = PreferenceUtil.getShownCount(context, "d", 0);
		int dp_num = PreferenceUtil.getShowLimit(context, "d", 2);
		new StringBuilder("\nD_比较推送测试   already_dp = ").append(already_dp).append(" <> dp_num = ").append(dp_num);
		DebugLog.getInstance();
		// Checks run in a fixed order (interval, switch, time window, daily count), and the first
		// one that fails returns false.
		return already_dp < dp_num;
	}

	/**
	 * Joins today's date in the default time zone with an "HH:mm" string. SimpleDateFormat is
	 * lenient by default, so the default end "24:00" is read as midnight at the start of the next
	 * day.
	 */
	private static long parseTimeOfDay(String time) {
		Date timeToday = null;
		try {
			Date current_date = new Date(System.currentTimeMillis());
			String date = new SimpleDateFormat("yyyy-MM-dd").format(current_date);
			timeToday = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(date + " " + time);
		} catch (ParseException e) {
		}
		return timeToday.getTime();
	}

	/**
	 * 抓取广告数据
	 */
	private void fetchAds(final Context context, final String appKey) {
		try {
			RequestController controller = RequestController.getInstance();
			RequestTask runable = new RequestTask();
			runable.setup(context, ApiUrls.getAdUrl(), appKey, PreferenceUtil.getRequestParams(context).toString());
			runable.setCallback(new FetchCallback() {
				@Override
				public final void onFetch(boolean isOk, String response) {
					new StringBuilder("\nD_result    >  ").append(response);
					DebugLog.getInstance();
					if (response == null || !isOk) {
						// After a failed request the callback gets a 10-minute retry only when the
						// stored attempt count is positive; otherwise no new wait is set here.
						int attempts = PreferenceUtil.getAttemptCount(AdScheduler.this.context);
						if (attempts > 0) {
							if (callback != null) {
								callback.resetDpTime(10 * 60);
							}
						}
						return;
					}
					try {
						JSONObject json = new JSONObject(response);
						// Server settings are saved before the ad list is read, so a response with
						// no ads still updates the interval, limit and window.
						saveSettings(context, json);
						ArrayList<AdItem> list = new ArrayList<AdItem>();
						JSONArray ads = json.optJSONArray("ads");
						int size = ads == null ? 0 : ads.length();
						for (int i = 0; i < size; i++) {
							JSONObject ad_json = ads.optJSONObject(i);
							AdItem ad = new AdItem(ad_json);
							list.add(ad);
						}
						// A nonzero stop flag or an empty list sends null, and showAd still sets
						// the next wait time in that case.
						if (list.size() > 0 && PreferenceUtil.getStopFlag(context, "d", 0) == 0) {
							int index = PreferenceUtil.randomIndex(list.size());
							AdItem ad = list.get(index);
							showAd(ad);
						} else {
							showAd(null);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// A malformed response goes through the same failure path as a failed
						// request.
						onFetch(false, null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			controller.execute(runable);
		} catch (JSONException e) {
		}
	}

	private synchronized void saveSettings(Context context, JSONObject json) {
		try {
			// Builds the "push" prefix used by all but one of the setting keys below.
			StringBuffer buffer = new StringBuffer("p").append("us").append("h");
			if (json.optJSONArray(buffer.toString() + "sectiondate") != null) {
				// The first and second elements of the section date array become the window start
				// and end; an array with one element throws after the start is stored, and the
				// catch below then skips every later setting.
				PreferenceUtil.setStartHour(context, "d", json.optJSONArray(buffer.toString() + "sectiondate").get(0).toString());
				PreferenceUtil.setEndHour(context, "d", json.optJSONArray(buffer.toString() + "sectiondate").get(1).toString());
			}
			PreferenceUtil.setShowLimit(context, "d", json.optInt(buffer.toString() + "num", 2));
			PreferenceUtil.setFirstTime(context, "d", json.optInt("firsttime", 60));
			PreferenceUtil.setInterval(context, "d", json.optInt(buffer.toString() + "interval", 60));
			PreferenceUtil.setBackground(context, "d", json.optInt(buffer.toString() + "background", 0));
			PreferenceUtil.setFront(context, "d", json.optInt(buffer.toString() + "front", 0));
		} catch (Exception e) {
		}
	}

	/**
	 * The response may arrive after the interval has been reset elsewhere, so the wait and the
	 * show rules are checked again here before anything is posted.
	 */
	private synchronized void showAd(AdItem ad) {
		DebugLog.getInstance();
		int minutesLeft = remainingMinutes(PreferenceUtil.getInterval(context, "d", 60));
		new StringBuilder("\nD_Lastdp ").append(minutesLeft);
		DebugLog.getInstance();
		if (minutesLeft > 0) {
			if (callback != null) {
				callback.resetDpTime(minutesLeft * 60);
			}
			return;
		}

		if (ad != null) {
			new StringBuilder("\nD_ad != null ").append(ad != null).append(" && ")
					.append(!PreferenceUtil.isEmpty(ad.getPackageName())).append(" && ")
					.append(PackageUtil.getInstance().isInstalled(context, ad.getPackageName()));
		}
		DebugLog.getInstance();
		if (ad != null && !PreferenceUtil.isEmpty(ad.getPackageName())) {
			boolean isInstalled = PackageUtil.getInstance().isInstalled(context, ad.getPackageName());
			if (isInstalled) {
				// An ad for a package that is already installed is dropped, so nothing is shown,
				// but the full interval is still set as the next wait.
				ad = null;
			}
		}

		/* 根据指定条件判断，是否可以进行推送 */
		boolean canDp = shouldShowAd();
		new StringBuilder("\nD_candp@@@@@@@").append(canDp);
		DebugLog.getInstance();
		if (canDp && ad != null) {
			// arg1 is 0, so scheduleShow posts the notification with no delay.
			handler.sendMessage(handler.obtainMessage(1, 0, 0, ad));

			long current = System.currentTimeMillis();
			// The last show time is truncated to a whole second before it is stored.
			current = current / 1000 * 1000;
			PreferenceUtil.setLastShowTime(context, "d", current);

			if (callback != null) {
				int intvl = PreferenceUtil.getInterval(context, "d", 60);
				callback.resetDpTime(intvl * 60);
			}
		} else {
			if (callback != null) {
				int intvl = PreferenceUtil.getInterval(context, "d", 60);
				callback.resetDpTime(intvl * 60);
			}
		}
	}

	/**
	 * Runs on the handler thread; the daily count is checked again when the posted runnable fires,
	 * because the count can change between posting and running.
	 */
	private synchronized void scheduleShow(final AdItem ad, long delay) {
		new StringBuilder("\nD_通知显示时间       ").append(PreferenceUtil.formatTime("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis()));
		DebugLog.getInstance();
		handler.postDelayed(new Runnable() {
			@Override
			public final void run() {
				int already_dp = PreferenceUtil.getShownCount(context, "d", 0);
				int dp = PreferenceUtil.getShowLimit(context, "d", 2);
				new StringBuilder("\nP_sendNotifi   ").append(already_dp < dp).append(" && ").append(ad != null);
				DebugLog.getInstance();
				if (already_dp < dp && ad != null) {
					NotificationSender sender = NotificationSender.getInstance(context);
					sender.send(ad, appKey);

					new StringBuilder("\nP_isTest   ").append(ad.isTest());
					DebugLog.getInstance();
					if (!ad.isTest()) {
						// A regular ad turns off the show switch for the rest of the day, so only
						// one regular ad is normally sent per day whatever the limit.
						PreferenceUtil.setCanShow(context, "d", false);
						PreferenceUtil.setShownCount(context, "d", already_dp + 1);

						/**
						 * 设置测试调度1小时后执行下一次展示计划.
						 */
						TestScheduler scheduler = TestScheduler.getInstance();
						scheduler.setAppKey(appKey);
						scheduler.setContext(context);
						// TestScheduler is posted on this class's handler, so it runs on the same
						// thread one hour later.
						handler.postDelayed(scheduler, 60 * 60 * 1000);
					} else {
						/* 展示的是来自测试接口的通知 */
						int t_already_dp = PreferenceUtil.getShownCount(context, "t", 0);
						PreferenceUtil.setCanShow(context, "t", false);
						PreferenceUtil.setShownCount(context, "t", t_already_dp + 1);
					}

					// The default here is 1, so a stop flag that was never stored stops the
					// service after the first notification.
					int isStop = PreferenceUtil.getStopFlag(context, "d", 1);
					if (isStop == 1) {
						if (callback != null) {
							callback.stopService();
						}
					}
				}
			}
		}, delay);
	}

	private void fetchInitAds(final Context context, final String appKey) {
		StringBuffer initUrl = new StringBuffer();
		// The init endpoint is a fixed address, separate from the regular ad URL.
		initUrl.append("http://api.").append("adserver").append(".example").append("/init");
		RequestController controller = RequestController.getInstance();
		RequestTask runable = new RequestTask();
		try {
			runable.setup(context, initUrl.toString(), appKey, PreferenceUtil.getRequestParams(context).toString());
			runable.setCallback(new FetchCallback() {
				@Override
				public final void onFetch(boolean isOk, String response) {
					// The flag is cleared before the response is checked, so even a failed init
					// request is not repeated until the next day.
					setTestMode(context, false);
					new StringBuilder("\nT_M >  ").append(PreferenceUtil.formatTime("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis()));
					DebugLog.getInstance();
					new StringBuilder("\nT_Result >  ").append(response);
					DebugLog.getInstance();
					// Every failure in this callback (bad request, missing or empty ads, stop flag
					// set, parse error) falls back to the regular fetch.
					if (response == null || !isOk) {
						fetchAds(context, appKey);
						return;
					}

					try {
						JSONObject json = new JSONObject(response);
						StringBuffer buffer = new StringBuffer("p").append("us").append("h");
						PreferenceUtil.setShowLimit(context, "t", json.optInt(buffer.toString() + "num", 2));

						if (!json.has("ads")) {
							fetchAds(context, appKey);
							return;
						}
						if (json.optJSONArray("ads").length() <= 0) {
							fetchAds(context, appKey);
							return;
						}

						if (PreferenceUtil.getStopFlag(context, "d", 0) == 0) {
							DebugLog.getInstance();
							ArrayList<AdItem> list = new ArrayList<AdItem>();
							JSONArray ads = json.optJSONArray("ads");
							int size = ads.length();
							for (int i = 0; i < size; i++) {
								JSONObject ad_json = ads.optJSONObject(i);
								AdItem ad = new AdItem(ad_json);
								// Ads from the init endpoint are marked as tests, so scheduleShow
								// counts them under "t" and leaves the regular switch on.
								ad.setTest(true);
								list.add(ad);
							}

							int index = PreferenceUtil.randomIndex(list.size());
							AdItem ad = list.get(index);
							showAd(ad);
						} else {
							fetchAds(context, appKey);
						}
					} catch (JSONException e) {
						fetchAds(context, appKey);
					} catch (Exception e) {
						fetchAds(context, appKey);
					}
				}
			});
			controller.execute(runable);
		} catch (JSONException e) {
		}
	}

	/**
	 * Turning test mode on or off always resets the "t" shown count as well.
	 */
	private void setTestMode(Context context, boolean test) {
		PreferenceUtil.putFileBoolean(context, "DP_FILE", "t", test, "12345678");
		PreferenceUtil.setShownCount(this.context, "t", 0);
	}
}
