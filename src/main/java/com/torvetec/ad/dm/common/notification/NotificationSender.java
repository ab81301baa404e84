/*
 * Posts one notification per ad; tapping it opens the ad's URL with ACTION_VIEW, and the
 * notification then dismisses itself. The shared instance keeps the context from the last
 * getInstance call and a counter that gives each notification and its PendingIntent a new id.
 */
package com.torvetec.ad.dm.common.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.torvetec.ad.dm.model.AdItem;

public final class NotificationSender {
	private static NotificationSender instance = null;
	private Context context = null;
	private int id = 0;

	private NotificationSender() {
	}

	public static NotificationSender getInstance(Context context) {
		if (instance == null) {
			instance = new NotificationSender();
		}
		// The context is replaced on every call, so send uses whichever context was passed last.
		instance.context = context;
		return instance;
	}

	/** 展示广告通知, 点击后打开广告链接并清除 */
	public final void send(AdItem ad, String appKey) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder = new Notification.Builder(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating a channel that already exists does not add a second one, so this can run on
			// every send.
			manager.createNotificationChannel(new NotificationChannel("ads", "Ads", NotificationManager.IMPORTANCE_DEFAULT));
			builder.setChannelId("ads");
		}
		Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(ad.getUrl()));
		// A new id for each send keeps an earlier notification from being replaced. It also gives
		// each PendingIntent its own request code, so each tap opens its own ad's URL.
		id++;
		builder.setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle(ad.getTitle()).setContentText(ad.getContent())
				.setContentIntent(PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_IMMUTABLE)).setAutoCancel(true);
		manager.notify(id, builder.build());
	}
}
