/*
 * Robolectric tests that run the ad scheduling from start to end. Each test points the HTTP proxy
 * settings at a local AdServer, sets the device clock to 09:00 and starts the SDK as a host app
 * would. It then advances the main looper minute by minute, joining fetch threads, and checks the
 * requests, the stored preferences and the posted notifications. INIT and ADS are JSON answers for
 * /init and /ads. A path with no answer gets a 404, which the SDK treats as a failed fetch.
 */
package com.torvetec.ad.dm.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import adserver.AdServer;

import com.torvetec.ad.dm.main.MineManager.PreferenceUtil;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.torvetec")
public final class AdSchedulerTest {
	private static final String INIT = "{\"pushnum\":1,\"ads\":[{\"title\":\"Init\",\"content\":\"test\","
			+ "\"url\":\"http://ads.example/init\",\"packagename\":\"com.example.init\"}]}";
	/**
	 * Sets a window of 08:00 to 23:00, 3 shows a day and a 30-minute interval; the fallback test
	 * checks these values in file "d".
	 */
	private static final String ADS = "{\"pushsectiondate\":[\"08:00\",\"23:00\"],\"pushnum\":3,\"pushinterval\":30,"
			+ "\"ads\":[{\"title\":\"Daily\",\"content\":\"real\",\"url\":\"http://ads.example/daily\",\"packagename\":\"com.example.daily\"}]}";

	private final Application app = RuntimeEnvironment.getApplication();
	private AdServer server = null;
	private long now = 0L;

	@Before
	public final void setUp() throws IOException {
		server = new AdServer();
		now = hostOn(server);
	}

	@After
	public final void tearDown() {
		server.stop();
	}

	/** Points the proxy settings at the stand-in and the device clock at 09:00 today; returns that time. */
	static long hostOn(AdServer server) {
		// HttpURLConnection reads these properties, so requests to the ad host go to the local
		// server as proxy requests; the server still sees /init or /ads as the path.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		Calendar nine = Calendar.getInstance();
		nine.set(Calendar.HOUR_OF_DAY, 9);
		nine.set(Calendar.MINUTE, 0);
		nine.set(Calendar.SECOND, 0);
		// 09:00 falls inside the ADS window. The returned time lets tests build timestamps
		// relative to the clock.
		SystemClock.setCurrentTimeMillis(nine.getTimeInMillis());
		return nine.getTimeInMillis();
	}

	/** The host app's part: start the SDK, then the service that Android would start. */
	static void start(Application app) throws InterruptedException {
		MineManager.start(app, "demo-key");
		// Robolectric does not start services by itself, so the intent that startService recorded
		// is used to build the service. startCommand runs the scheduler's first pass
		// synchronously.
		Robolectric.buildService(MineService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		// pass(0) advances no time; it only drains fetch threads and looper tasks that are already
		// due.
		pass(0);
	}

	/** Lets minutes pass one at a time; after each, waits for the fetches and runs what they post. */
	static void pass(int minutes) throws InterruptedException {
		// i runs up to minutes inclusive, so after the last minute there is one more drain with
		// idleFor(0). For example, pass(60) advances 60 minutes and drains 61 times.
		for (int i = 0; i <= minutes; i++) {
			// Rescans after every join, because a callback on a finished thread can start another
			// fetch, such as the /ads fallback after a failed /init.
			for (boolean busy = true; busy;) {
				busy = false;
				for (Thread thread : Thread.getAllStackTraces().keySet()) {
					if (thread.getName().equals("RequestTask")) {
						thread.join();
						busy = true;
					}
				}
			}
			// idleFor runs the main-looper tasks due within that minute, including the scheduler's
			// delayed rerun posted through MineService.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(i < minutes ? 1 : 0));
		}
	}

	private int fetched(String path) {
		// Requests are stored as "path body", so the trailing space matches the exact path and not
		// a longer one that starts with it.
		return (int) server.requests.stream().filter(request -> request.startsWith(path + " ")).count();
	}

	static List<Notification> posted(Context context) {
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private List<String> titles() {
		return posted(app).stream().map(n -> n.extras.getCharSequence(Notification.EXTRA_TITLE).toString()).collect(Collectors.toList());
	}

	@Test
	public final void theFirstRunWaitsTheIntervalBeforeFetching() throws Exception {
		server.answer("/init", INIT);
		start(app);
		pass(59);
		assertEquals(0, server.requests.size());
		pass(1);
		assertEquals(1, fetched("/init"));
		assertTrue(server.requests.get(0).contains("\"appkey\":\"demo-key\""));
	}

	@Test
	public final void aNewDayShowsAnInitAdAsATestNotification() throws Exception {
		server.answer("/init", INIT);
		start(app);
		pass(60);
		assertEquals(List.of("Init"), titles());
		assertEquals(1, PreferenceUtil.getShownCount(app, "t", 0));
		assertEquals(0, PreferenceUtil.getShownCount(app, "d", 0));
	}

	@Test
	public final void aFailedInitFallsBackToTheAdListAndItsSettingsThenTheTestSchedulerFollows() throws Exception {
		server.answer("/ads", ADS);
		start(app);
		pass(60);
		assertEquals(1, fetched("/init"));
		assertEquals("08:00", PreferenceUtil.getFileString(app, "DP_FILE", "d_starthour", null, null));
		assertEquals("23:00", PreferenceUtil.getFileString(app, "DP_FILE", "d_endhour", null, null));
		assertEquals(3, PreferenceUtil.getShowLimit(app, "d", 0));
		assertEquals(30, PreferenceUtil.getInterval(app, "d", 0));
		assertEquals(List.of("Daily"), titles());
		assertEquals(1, PreferenceUtil.getShownCount(app, "d", 0));
		server.answer("/init", INIT);
		pass(60);
		assertEquals(List.of("Daily", "Init"), titles());
	}

	@Test
	public final void anInitWithoutAdsFallsBackToTheAdList() throws Exception {
		server.answer("/init", "{\"ads\":[]}");
		server.answer("/ads", ADS);
		start(app);
		pass(60);
		assertEquals(List.of("Daily"), titles());
	}

	@Test
	public final void anAdForAnInstalledAppIsNotShown() throws Exception {
		// The ad names the test app's own package, so PackageUtil reports it as installed and no
		// notification is posted.
		server.answer("/init", INIT.replace("com.example.init", app.getPackageName()));
		start(app);
		pass(60);
		assertEquals(1, fetched("/init"));
		assertEquals(List.of(), titles());
	}

	/** The rule that refuse sets holds the run after the first wait: nothing is fetched until an interval later. */
	private void assertHeldOneInterval(Runnable refuse, Runnable lift) throws Exception {
		server.answer("/init", INIT);
		start(app);
		refuse.run();
		pass(60);
		assertEquals(0, server.requests.size());
		lift.run();
		pass(59);
		assertEquals(0, server.requests.size());
		pass(1);
		assertEquals(1, server.requests.size());
	}

	@Test
	public final void outsideTheWindowNothingIsFetched() throws Exception {
		// The window opening at 10:30 excludes the 10:00 run. Nothing is lifted, yet no request
		// comes at 10:30, only at 11:00, when the next run falls inside the window.
		assertHeldOneInterval(() -> PreferenceUtil.setStartHour(app, "d", "10:30"), () -> {
		});
	}

	@Test
	public final void withTheDailyLimitReachedNothingIsFetched() throws Exception {
		assertHeldOneInterval(() -> PreferenceUtil.setShownCount(app, "d", 2), () -> PreferenceUtil.setShownCount(app, "d", 0));
	}

	@Test
	public final void switchedOffAfterAShowNothingIsFetched() throws Exception {
		assertHeldOneInterval(() -> PreferenceUtil.setCanShow(app, "d", false), () -> PreferenceUtil.setCanShow(app, "d", true));
	}

	@Test
	public final void aFailedFetchIsRetriedInTenMinutesWhileAttemptsRemain() throws Exception {
		start(app);
		pass(60);
		assertEquals(1, fetched("/ads"));
		for (int attempt = 2; attempt <= 4; attempt++) {
			pass(9);
			assertEquals(attempt - 1, fetched("/ads"));
			pass(1);
			assertEquals(attempt, fetched("/ads"));
		}
		pass(120);
		assertEquals(4, fetched("/ads"));
	}

	@Test
	public final void afterStopNoAdIsShown() throws Exception {
		server.answer("/init", INIT);
		server.answer("/ads", ADS);
		start(app);
		MineManager.stop(app);
		pass(60);
		assertEquals(1, fetched("/ads"));
		assertEquals(List.of(), titles());
	}

	@Test
	public final void tappingANotificationOpensTheAdsUrl() throws Exception {
		server.answer("/init", INIT);
		start(app);
		pass(60);
		Notification notification = posted(app).get(0);
		// Firing the PendingIntent makes Robolectric record the activity intent that it starts.
		notification.contentIntent.send();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://ads.example/init", opened.getDataString());
		assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
	}

	@Test
	public final void aLastShowThirtyDaysOldLetsTheNextAdShowAtOnce() throws Exception {
		server.answer("/init", INIT);
		PreferenceUtil.setLastShowTime(app, "d", now - 30L * 24 * 60 * 60 * 1000);
		start(app);
		assertEquals(List.of("Init"), titles());
	}
}
