/*
 * Android service that runs AdScheduler. Each start command gives the scheduler this service as
 * its context, the app key from the intent and a callback, then runs it once right away. Through
 * the callback the scheduler can queue its next run on the main looper after a delay, or stop the
 * service.
 */
package com.torvetec.ad.dm.main;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

public final class MineService extends Service {
	public interface ServiceCallback {
		void resetDpTime(int seconds);

		void stopService();
	}

	private final Handler handler = new Handler(Looper.getMainLooper());

	private final ServiceCallback callback = new ServiceCallback() {
		@Override
		public final void resetDpTime(int seconds) {
			handler.removeCallbacks(AdScheduler.getInstance());
			// Removing first leaves at most one pending run. The 1000L multiplier makes the
			// product a long, so a large seconds value does not overflow int.
			handler.postDelayed(AdScheduler.getInstance(), seconds * 1000L);
		}

		@Override
		public final void stopService() {
			handler.removeCallbacks(AdScheduler.getInstance());
			stopSelf();
		}
	};

	@Override
	public final int onStartCommand(Intent intent, int flags, int startId) {
		AdScheduler scheduler = AdScheduler.getInstance();
		scheduler.setContext(this);
		scheduler.setAppKey(intent.getStringExtra("appKey"));
		scheduler.setCallback(callback);
		scheduler.run();
		// After the process is killed, the restarted service gets the same intent back, so the app
		// key is kept.
		return START_REDELIVER_INTENT;
	}

	@Override
	public final IBinder onBind(Intent intent) {
		return null;
	}
}
