package com.lorlavia.app.service;

import android.os.Bundle;
import android.text.TextUtils;

import com.lorlavia.app.utils.AppLog;
import com.lorlavia.app.utils.NotificationHelper;
import com.lorlavia.app.utils.WorkScheduler;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFcmListenerService extends FirebaseMessagingService
{
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage)
	{
		AppLog.logDebug(128, "FCM onMessageReceived", remoteMessage.getData());

		// All data entries are copied into a Bundle so they can be handed to the scheduled work or
		// the notification.
		Bundle data = new Bundle();
		Map<String, String> objects = remoteMessage.getData();
		if (objects != null)
		{
			for (String key : objects.keySet())
			{
				data.putString(key, objects.get(key));
			}

			// With an image the notification is deferred to background work that fetches the
			// bitmap; without one it is shown immediately.
			String imageUrl = data.getString("image_url");
			if (!TextUtils.isEmpty(imageUrl))
			{
				WorkScheduler.scheduleGetBitmapRequest(data);
			}
			else
			{
				//there is no image, just handling notification
				NotificationHelper.showSupportNotification(
						data.getString("title"),
						data.getString("message"),
						data.getString("url"),
						null
				);
			}
		}
	}
}
