/*
 * Provides the host app's start and stop calls and stores the SDK's scheduling state in
 * SharedPreferences. start clears the stop flag in file "d" and starts MineService with the app
 * key. stop only sets that flag and leaves the service running, so the code that reads the flag
 * decides what stopping means. PreferenceUtil opens one private preferences file per name; "d" and
 * "t" are the names used here. The show window is the exception and goes to the file "DP_FILE"
 * under a key prefixed with the name.
 */
package com.torvetec.ad.dm.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public final class MineManager {
	private MineManager() {
	}

	/**
	 * 宿主应用的入口: 开始推送
	 */
	public static void start(Context context, String appKey) {
		// apply updates the in-memory preferences at once, so the service sees the cleared flag
		// when it starts.
		PreferenceUtil.setStopFlag(context, "d", 0);
		context.startService(new Intent(context, MineService.class).putExtra("appKey", appKey));
	}

	public static void stop(Context context) {
		PreferenceUtil.setStopFlag(context, "d", 1);
	}

	/**
	 * name 指定配置文件: "d" 每日推送, "t" 测试推送
	 */
	public static final class PreferenceUtil {
		private PreferenceUtil() {
		}

		private static SharedPreferences prefs(Context context, String name) {
			// Android caches SharedPreferences per file name, so each lookup through prefs returns
			// the same object and sees edits already applied.
			return context.getSharedPreferences(name, Context.MODE_PRIVATE);
		}

		public static long getDayStamp(Context context, String name, long def) {
			return prefs(context, name).getLong("daystamp", def);
		}

		public static void setDayStamp(Context context, String name, long value) {
			// Each setter uses apply: the value can be read in this process at once, and the write
			// to disk happens in the background.
			prefs(context, name).edit().putLong("daystamp", value).apply();
		}

		public static int getShownCount(Context context, String name, int def) {
			return prefs(context, name).getInt("shown", def);
		}

		public static void setShownCount(Context context, String name, int value) {
			prefs(context, name).edit().putInt("shown", value).apply();
		}

		public static void removeValue(Context context, String name, String key) {
			prefs(context, name).edit().remove(key).apply();
		}

		public static boolean canShow(Context context, String name, boolean def) {
			return prefs(context, name).getBoolean("canshow", def);
		}

		public static void setCanShow(Context context, String name, boolean value) {
			prefs(context, name).edit().putBoolean("canshow", value).apply();
		}

		/** 分钟 */
		public static int getInterval(Context context, String name, int def) {
			return prefs(context, name).getInt("interval", def);
		}

		public static void setInterval(Context context, String name, int value) {
			prefs(context, name).edit().putInt("interval", value).apply();
		}

		/** 毫秒 */
		public static long getLastShowTime(Context context, String name, long def) {
			// Compared against System.currentTimeMillis-style values, as the tests do with a time
			// 30 days before their clock.
			return prefs(context, name).getLong("lastshow", def);
		}

		public static void setLastShowTime(Context context, String name, long value) {
			prefs(context, name).edit().putLong("lastshow", value).apply();
		}

		public static int getShowLimit(Context context, String name, int def) {
			return prefs(context, name).getInt("limit", def);
		}

		public static void setShowLimit(Context context, String name, int value) {
			prefs(context, name).edit().putInt("limit", value).apply();
		}

		public static int getStopFlag(Context context, String name, int def) {
			return prefs(context, name).getInt("stop", def);
		}

		public static void setStopFlag(Context context, String name, int value) {
			prefs(context, name).edit().putInt("stop", value).apply();
		}

		public static void setFirstTime(Context context, String name, int value) {
			prefs(context, name).edit().putInt("firsttime", value).apply();
		}

		public static void setBackground(Context context, String name, int value) {
			prefs(context, name).edit().putInt("background", value).apply();
		}

		public static void setFront(Context context, String name, int value) {
			prefs(context, name).edit().putInt("front", value).apply();
		}

		/** 展示时间段, 存在 shouldShowAd 读取的位置 */
		public static void setStartHour(Context context, String name, String time) {
			// The name picks the key, not the file: for name "d" the value is stored as
			// "d_starthour" in "DP_FILE", and the tests read it back from there.
			prefs(context, "DP_FILE").edit().putString(name + "_starthour", time).apply();
		}

		public static void setEndHour(Context context, String name, String time) {
			prefs(context, "DP_FILE").edit().putString(name + "_endhour", time).apply();
		}

		public static boolean getFileBoolean(Context context, String file, String key, boolean def, String password) {
			return prefs(context, file).getBoolean(key, def);
		}

		public static void putFileBoolean(Context context, String file, String key, boolean value, String password) {
			prefs(context, file).edit().putBoolean(key, value).apply();
		}

		public static String getFileString(Context context, String file, String key, String def, String password) {
			return prefs(context, file).getString(key, def);
		}

		public static String formatTime(String pattern, long time) {
			// Builds a new SimpleDateFormat on each call, using the default locale and time zone;
			// an invalid pattern throws IllegalArgumentException.
			return new SimpleDateFormat(pattern).format(new Date(time));
		}

		public static int randomIndex(int size) {
			// Returns a value from 0 to size - 1; a size of zero or less makes nextInt throw
			// IllegalArgumentException.
			return new Random().nextInt(size);
		}

		public static boolean isEmpty(String text) {
			// Only null and "" count as empty; " " does not.
			return text == null || text.length() == 0;
		}

		/** 请求广告服务器的参数 */
		public static JSONObject getRequestParams(Context context) throws JSONException {
			// Holds the host package name, device model and SDK level; RequestTask.setup adds the
			// app key to this object when it builds the request body.
			return new JSONObject().put("packagename", context.getPackageName()).put("model", Build.MODEL)
					.put("sdk", Build.VERSION.SDK_INT);
		}

		/**
		 * 抓取失败后剩余的重试次数; 每次调用用掉一次, 每天 ("d" 的日期戳) 重新从 3 开始
		 */
		public static int getAttemptCount(Context context) {
			SharedPreferences d = prefs(context, "d");
			long day = getDayStamp(context, "d", 0L);
			// A stored "attemptday" equal to the current "d" day stamp continues that day's count.
			// Any other day, or none stored (-1), starts again at 3.
			int attempts = d.getLong("attemptday", -1L) == day ? d.getInt("attempts", 3) : 3;
			// Stores one less than it returns, so successive calls on the same day return 3, 2, 1,
			// 0, -1 and so on. The count keeps going below zero, so callers decide when the
			// attempts are used up.
			d.edit().putLong("attemptday", day).putInt("attempts", attempts - 1).apply();
			return attempts;
		}
	}
}
