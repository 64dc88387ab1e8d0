/*
 * Shows a custom notification for the music player and turns taps on its buttons into broadcasts
 * for the player screen. initNotificationBar builds the RemoteViews, one broadcast PendingIntent
 * per button and a content intent that opens ChapterDetailActivity with the track list, then posts
 * the notification. updateRemoteViews and updateNotification reuse the static views and
 * notification, so initNotificationBar must have run first. NotificationBroadcast receives button
 * taps, logs them and passes one action string on to the player. The close button also resets
 * PlayerStatusSaver and removes the notification.
 */
package com.cyrifen.features.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.cyrifen.R;
import com.cyrifen.api.CommonApi;
import com.cyrifen.features.book.ChapterDetailActivity;
import com.cyrifen.model.MediaAudioInfo;

import java.util.ArrayList;

public class MusicNotificationBar {
    private static RemoteViews remoteViews;
    /**
     * The single id used to post, update and cancel, so each notify replaces the same
     * notification.
     */
    private static int notifyId = 1;
    private static Notification notification;
    private static NotificationManager notificationManager;

    public static void initNotificationBar(Context context, MediaAudioInfo mediaAudioInfo,
                                     ArrayList<MediaAudioInfo> mediaAudioInfoList, int playIndex) {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder= new NotificationCompat.Builder(context, context.getPackageName());
        Intent intent = new Intent(context, ChapterDetailActivity.class);

        intent.putExtra("mediaAudioInfo", mediaAudioInfo);
        intent.putExtra("mediaAudioInfoList", mediaAudioInfoList);
        intent.putExtra("playIndex", playIndex);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
        // on each call, so a tap opens the track and list from the latest call.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_music_player);
        remoteViews.setTextViewText(R.id.music_title_textView, mediaAudioInfo.getDisplayName());
        remoteViews.setOnClickPendingIntent(R.id.music_player_pause_img, getPendingIntent(context,R.id
                .music_player_pause_img));
        remoteViews.setOnClickPendingIntent(R.id.music_player_back_img, getPendingIntent(context,R.id
                .music_player_back_img));
        remoteViews.setOnClickPendingIntent(R.id.music_player_next_img, getPendingIntent(context,R.id
                .music_player_next_img));
        remoteViews.setOnClickPendingIntent(R.id.music_player_close_img, getPendingIntent(context,R.id
                .music_player_close_img));

        mBuilder.setContentIntent(pIntent)
                .setContent(remoteViews)
                .setWhen(System.currentTimeMillis())
                .setOngoing(false)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setSmallIcon(R.drawable.play_black)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.play_black));

        // Notification channels exist from API 26. The channel id is the package name, the same id
        // given to the builder, and creating a channel that already exists adds no second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // 8.0版本
            String NOTIFICATION_CHANNEL_ID = context.getPackageName();
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Beer", NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(mChannel);
            mBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
        }


        notification = mBuilder.build();

        notification.flags = Notification.FLAG_NO_CLEAR; // 不能清除


        updateNotification();
    }

    public static void updateNotification() {
        // Attaches the shared RemoteViews again, so changes made to them show when the
        // notification is posted again under notifyId.
        notification.contentView = remoteViews;
        notificationManager.notify(notifyId, notification);
    }

    private static PendingIntent getPendingIntent(Context context, int resourceId) {
        Intent intent = new Intent("action.view");
        intent.setClass(context, NotificationBroadcast.class);
        intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
        // The button id goes into the data URI because PendingIntents are matched without their
        // extras. With the same action, class and request code 0, only the data keeps the four
        // intents apart. The id is written as plain digits, and the receiver reads them back with
        // getSchemeSpecificPart.
        intent.setData(Uri.parse(resourceId + ""));
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    public static void updateRemoteViews(boolean isPlaybackStatusPlay) {
        // The icon shows the action the button will take: pause while playing, play otherwise.
        if (isPlaybackStatusPlay) {
            remoteViews.setImageViewResource(R.id.music_player_pause_img, R.drawable.pause);
        } else {
            remoteViews.setImageViewResource(R.id.music_player_pause_img, R.drawable.play);
        }
        updateNotification();
    }

    public static class NotificationBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Turns the data URI back into the view id of the tapped button.
            int resourceId = Integer.parseInt(intent.getData().getSchemeSpecificPart());

            // Every button sends the same action; the player tells them apart by the target extra.
            Intent intentMusic = new Intent("com.cyrifen.musicPlayerNotifyBroadcastIdx1");
            switch (resourceId) {
                case R.id.music_player_pause_img:
                    CommonApi.sendAccessLog("15_0_0_0_4", context);
                    intentMusic.putExtra("target","playOrPause");
                    context.sendBroadcast(intentMusic);
                    break;
                case R.id.music_player_back_img:
                    CommonApi.sendAccessLog("15_0_0_0_5", context);
                    intentMusic.putExtra("target","playPrev");
                    context.sendBroadcast(intentMusic);
                    System.out.println("prev ***********************************************************");
                    break;
                case R.id.music_player_next_img:
                    CommonApi.sendAccessLog("15_0_0_0_6", context);
                    intentMusic.putExtra("target","playNext");
                    context.sendBroadcast(intentMusic);
                    System.out.println("next ***********************************************************");
                    break;
                case R.id.music_player_close_img:
                    CommonApi.sendAccessLog("15_0_0_0_7", context);
                    // The reset finishes the saved activity and releases the saved player before
                    // the close message goes out.
                    PlayerStatusSaver.reset();
                    // The manager is looked up here, as the bar may have been built by an earlier
                    // process.
                    ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notifyId);
                    intentMusic.putExtra("target","closePlayer");
                    context.sendBroadcast(intentMusic);
                    break;
            }
        }
    }
}
