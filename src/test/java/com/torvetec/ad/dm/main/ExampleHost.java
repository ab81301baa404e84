package com.torvetec.ad.dm.main;

import android.app.Application;
import android.app.Notification;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import adserver.AdServer;

import com.torvetec.ad.dm.main.MineManager.PreferenceUtil;

/**
 * A host app's part, on a simulated device, against the ad server stand-in with the inventory in stubs/:
 * mvn test -Dtest=ExampleHost (mvn test leaves it out by its name). Prints each notification as it is posted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.torvetec")
public final class ExampleHost {
	@Test
	public final void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AdServer server = AdServer.serve();
		AdSchedulerTest.hostOn(server);
		AdSchedulerTest.start(app);
		int printed = 0;
		int testsShown = 0;
		for (int minute = 0; minute < 10 * 60; minute++) {
			AdSchedulerTest.pass(1);
			List<Notification> posted = AdSchedulerTest.posted(app);
			for (; printed < posted.size(); printed++) {
				Notification notification = posted.get(printed);
				boolean test = PreferenceUtil.getShownCount(app, "t", 0) > testsShown;
				testsShown = PreferenceUtil.getShownCount(app, "t", 0);
				System.out.println(PreferenceUtil.formatTime("HH:mm", notification.when) + "  "
						+ notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
						+ notification.extras.getCharSequence(Notification.EXTRA_TEXT) + (test ? "  (test ad)" : ""));
			}
		}
		server.stop();
	}
}
