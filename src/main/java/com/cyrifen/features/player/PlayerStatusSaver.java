/*
 * Keeps one MediaPlayer, the track it holds and the activity using it in static fields, so a new
 * ChapterDetailActivity for the same track takes over the running player instead of opening the
 * file again. getPlayer either hands over the saved player and finishes the older activity, or
 * replaces the player with a new one that it prepares and starts synchronously. reset finishes the
 * activity, releases the player and sets isThreadStop.
 */
package com.cyrifen.features.player;

import android.media.MediaPlayer;
import android.widget.Toast;

import com.cyrifen.R;
import com.cyrifen.features.book.ChapterDetailActivity;
import com.cyrifen.model.MediaAudioInfo;

import java.io.IOException;

public class PlayerStatusSaver {
    /**
     * reset sets it true and getPlayer sets it false, so code that polls it can stop once the
     * player is gone.
     */
    public static boolean isThreadStop;
    private static MediaPlayer savedMediaPlayer;
    private static MediaAudioInfo savedMediaAudioInfo;
    public static ChapterDetailActivity savedPlayerActivity;

    public static void reset() {
        if (savedPlayerActivity != null) {
            savedPlayerActivity.finish();
            savedPlayerActivity = null;
        }

        savedMediaAudioInfo = null;

        if (savedMediaPlayer != null) {
            savedMediaPlayer.reset();
            savedMediaPlayer.release();
            savedMediaPlayer = null;
        }

        isThreadStop = true;
    }

    private static boolean isSameMusic(MediaAudioInfo mediaAudioInfo) {
        if (savedMediaAudioInfo == null) {
            return false;
        }

        // Tracks are matched by path, so two files with the same display name are different music.
        if (savedMediaAudioInfo.getPath().equals(mediaAudioInfo.getPath())) {
            return true;
        }

        return false;
    }

    public static MediaPlayer getPlayer(ChapterDetailActivity musicPlayerActivity, MediaAudioInfo mediaAudioInfo) {
        MediaPlayer mediaPlayer = null;
        // The saved player is returned as it is, neither restarted nor moved to a new position.
        // The older activity is finished so that only the new one uses the player.
        if (isSameMusic(mediaAudioInfo)) {
            savedPlayerActivity.finish();
            mediaPlayer = savedMediaPlayer;
        } else {
            // The old player is released before the new one takes its place.
            if (savedMediaPlayer != null) {
                savedMediaPlayer.reset();
                savedMediaPlayer.release();
            }

            mediaPlayer = new MediaPlayer();
            savedMediaPlayer = mediaPlayer;
            savedMediaAudioInfo = mediaAudioInfo;
            // prepare runs on the calling thread and blocks it until the file is ready.
            try {
                // 设置音乐文件到MediaPlayer对象中
                mediaPlayer.setDataSource(mediaAudioInfo.getPath());
                // 让MediaPlayer对象准备
                mediaPlayer.prepare();
                // 开始播放
                mediaPlayer.start();
            } catch (IOException e) {
                e.printStackTrace();
                // On failure the new player is still saved and returned, unprepared, but not as this
                // track's, so opening the track again loads it again.
                savedMediaAudioInfo = null;
                Toast.makeText(musicPlayerActivity, musicPlayerActivity.getResources().getString(R.string.file_not_supported), Toast.LENGTH_LONG).show();
            }
        }


        // Recorded on both paths, so the next reuse of this track finishes this activity.
        savedPlayerActivity = musicPlayerActivity;
        isThreadStop = false;

        return mediaPlayer;
    }
}
