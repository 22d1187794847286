/*
 * Receives Firebase Cloud Messaging messages and turns their notification part into a system
 * notification that opens SplashActivity when tapped. The message's data map is copied into the
 * launch intent as extras, so the activity can read the payload.
 */
package io.pelveria.linki.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.pelveria.linki.Helpers;
import io.pelveria.linki.R;
import io.pelveria.linki.activity.SplashActivity;

import java.util.Map;

public final class NotificationService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // An exception while building or posting the notification is caught and only printed, not
        // passed on.
        if(remoteMessage != null) {
            try {
                showNotification(remoteMessage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void showNotification(RemoteMessage remoteMessage) throws Exception {
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        // Messages without a notification part, such as data-only messages, show nothing.
        if (notification != null) {
            String title = notification.getTitle();
            String body = notification.getBody();
            Uri notificationSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setSmallIcon(R.drawable.ic_notification_icon)
                    .setSound(notificationSoundUri);

            // High priority is set only from API 16 on; older devices keep the default priority.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
            }

            Intent intent = new Intent(this, SplashActivity.class);
            if (remoteMessage.getData() != null) {
                Map<String, String> data = remoteMessage.getData();
                Bundle bundle = Helpers.hashMapToBundle(data);
                intent.putExtras(bundle);
            }
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras with the latest message's data.
            notificationBuilder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 0 makes each new notification replace the previous one instead of
            // stacking.
            notificationManager.notify(0, notificationBuilder.build());
        }
    }
}
