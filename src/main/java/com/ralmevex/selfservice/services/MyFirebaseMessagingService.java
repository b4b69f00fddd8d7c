package com.ralmevex.selfservice.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ralmevex.selfservice.MainActivity;
import com.ralmevex.selfservice.R;
import com.ralmevex.selfservice.SplashActivity;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.Map;
import java.util.Objects;

import org.joda.time.DateTime;

/**
 * Receives FCM messages and tokens and shows notification payloads as system notifications.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private final static String MESSAGE_TYPE_KEY = "messageType";
    private final static String MESSAGE_ID_KEY = "messageId";
    /**
     * Empty until onNewToken runs in this process; it is held only in memory.
     */
    private static String newToken = "";

    @Override
    public void onMessageReceived(@NonNull final RemoteMessage remoteMessage) {
        Log.d("iSAINS", "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d("iSAINS", "Message data payload: " + remoteMessage.getData());

            Map<String, String> dataMap = remoteMessage.getData();
            // messageType decides the notification channel, so a message without it is reported as
            // an error.
            if (dataMap.get(MESSAGE_TYPE_KEY) != null) {
                Log.i("iSAINS", Objects.requireNonNull(dataMap.get(MESSAGE_TYPE_KEY)));
            } else {
                // Sent to Sentry as an error; processing continues.
                SentryLogcatAdapter.e("iSAINS", "onMessageReceived()", new RuntimeException("FCM remoteMessage doesn't contains Action Type"));
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d("iSAINS", "Message Notification Body: " + remoteMessage.getNotification().getBody());
            // Build and show the notification on the main thread
            Handler handler = new Handler(Looper.getMainLooper());
            // The notification id is the millisecond of the day, e.g. 13:00:00.000 gives
            // 46,800,000. Two messages in the same millisecond share an id and the later replaces
            // the earlier.
            handler.post(() -> sendNotification(getApplicationContext(), remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody(), new DateTime().getMillisOfDay(), remoteMessage.getData().get(MESSAGE_TYPE_KEY), remoteMessage.getData().get(MESSAGE_ID_KEY)));
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param title        notification title.
     * @param messageBody  FCM message body received.
     * @param notificationId id of the shown notification.
     * @param type         message type, also used as channel id (null: the app's general
     *                     channel, which SplashActivity creates).
     * @param messageId    id of the message, passed on to MainActivity in the intent.
     */
    private void sendNotification(Context context, String title, String messageBody, int notificationId, String type, String messageId) {
        int color = getResources().getColor(R.color.primaryDarkColor);
        String channelId = type != null ? type : "sains_noti_xv";

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, channelId)
                        .setSmallIcon(R.drawable.ic_stat_name)
                        .setColor(color)
                        .setContentTitle(title)
                        .setContentText(messageBody);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        notificationBuilder.setSound(soundUri)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true);

        // Each notification's intent carries its own message, which MainActivity reads as it opens.
        Intent resultIntent = new Intent(context, MainActivity.class)
                .putExtra(MESSAGE_TYPE_KEY, type).putExtra(MESSAGE_ID_KEY, messageId);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(SplashActivity.class);
        stackBuilder.addNextIntentWithParentStack(resultIntent);

        // Its own request code, so that a later notification's extras don't take this one's place.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(context, notificationId, resultIntent, PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder.setContentIntent(resultPendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Since android Oreo & target SDK above Oreo notification channel is needed.
            NotificationChannel channel = new NotificationChannel(channelId,
                    "SAINS_SelfServiceChannel",
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Notification channel for SAINS Self Service Apps (iSAINS)");
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            channel.setShowBadge(false);
            // Creating an existing channel id again does not change its importance, lights or
            // vibration; only its name and description are updated.
            notificationManager.createNotificationChannel(channel);

            // Reusing an id replaces the notification already shown under it.
            notificationManager.notify(notificationId, notificationBuilder.build());
        }
    }

    /**
     * Called when a new FCM registration token is generated.
     */
    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        newToken = token;
        Log.i("iSAINS", "New Token received");
    }

    public static String getToken() {
        return newToken;
    }
}
