/*
 * Plays the recorded voice of a book's paragraphs one after another and keeps the reader screen in
 * step with it, through static state shared by the UI thread and worker threads. initPlayer must
 * run first: it stores the activity, book, paragraph list and chapter size and wires the player
 * views. A paragraph goes through downloadAndPlay, then message 1 on mHandler, then
 * startPlayerThread, which prepares the MediaPlayer on a worker thread. Message 4 then starts
 * SeekBarThread, and completion calls playNext, which leads back to startPlayerThread. Each
 * prepared paragraph also starts a silent download of the next one, and progress goes out as
 * broadcasts to the chapter screen and the footer player.
 */
package com.cyrifen.features.player;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cyrifen.R;
import com.cyrifen.api.BooksApi;
import com.cyrifen.api.CommonApi;
import com.cyrifen.database.BaseConfigDAOImpl;
import com.cyrifen.database.BookHistoryDAOImpl;
import com.cyrifen.model.BaseConfig;
import com.cyrifen.model.Book;
import com.cyrifen.model.BookContent;
import com.cyrifen.utils.CommonUtils;
import com.cyrifen.utils.DownloadUtil;
import com.cyrifen.utils.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.jsoup.helper.StringUtil;

public class BookPlayer {

    public static final int TARGET_PLAY = 1;
    public static final int TARGET_RESUME_UI = 2;
    public static final int TARGET_INIT_UI = 3;
    /**
     * Stop signal for SeekBarThread: startPlayerThread sets it true before a paragraph loads, and
     * each new SeekBarThread sets it back to false when it starts.
     */
    public static boolean isThreadStop;
    /**
     * Cast to Activity in several places, so initPlayer must be given an Activity.
     */
    private static Context mContext;
    private static MediaPlayer mediaPlayer;
    private static List<BookContent> playList;
    private static BookContent currentBookContent;
    private static Book book;
    private static ImageView playerBgImageView;
    private static ImageView playArrowImageView;
    private static RelativeLayout playerRelativeLayout;
    private static ProgressBar playerLoadingProgressBar;
    private static ObjectAnimator animator;
    private static int chapterSize;
    /**
     * Position of the playing paragraph in playList. setPlayIndex sets it by id once a file is
     * prepared, playNext advances it, and it is sent out in history rows and updateContent
     * broadcasts.
     */
    private static int playIndex;
    /**
     * Static, so a speed from setSpeed or from the config outlives a single initPlayer call.
     */
    private static float playSpeed = 1f;

    /**
     * Runs on the thread that loaded this class. Message 1 means the cached file for
     * currentBookContent exists and can be opened; 4 means the MediaPlayer has been prepared and
     * started; 5 means the voice could not be downloaded or opened.
     */
    static final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what) {
                case 1:
                    // The download thread set currentBookContent just before sending this message,
                    // so the paragraph just fetched is the one that gets loaded.
                    startPlayerThread(currentBookContent);
                    updateFooterPlayer("start");
                    break;
                case 4:
                    playerLoadingProgressBar.setVisibility(View.GONE);
                    if (!((Activity) mContext).isFinishing()) {
                        Intent intent = new Intent("com.cyrifen.reader_chapter_detail");
                        intent.putExtra("targetAction", "playerStarted");
                        mContext.sendBroadcast(intent);
                    }
                    addBookHistory();
                    updateFooterPlayer("start");
                    // One highlight loop is started per prepared paragraph. It takes
                    // currentBookContent when it is created, so it follows only this paragraph.
                    new Thread(new SeekBarThread()).start();
                    break;
                case 5:
                    // The spinners go, the player closes and the user is told; a tap on the
                    // paragraph tries again.
                    playerLoadingProgressBar.setVisibility(View.GONE);
                    ((Activity) mContext).findViewById(R.id.loading_relativeLayout).setVisibility(View.GONE);
                    closePlayer();
                    updateFooterPlayer("pause");
                    Toast.makeText(mContext, R.string.label_play_failed, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * currentContentIndex must be a valid index into bookContentList; playIndex is not set from it
     * but later, by id, once the file is prepared. TARGET_PLAY starts loading at once.
     * TARGET_INIT_UI only shows the play icon. TARGET_RESUME_UI shows the pause icon and restarts
     * the rotation without touching mediaPlayer. Any other value only sets up the views and the
     * listener.
     */
    public static void initPlayer(Context context, Book bookRes, List<BookContent> bookContentList,
                                  int currentContentIndex, int chapterSizeRes, int target) {
        mContext = context;
        book = bookRes;
        playList = bookContentList;
        currentBookContent = bookContentList.get(currentContentIndex);
        chapterSize = chapterSizeRes;
        initPlayerSetting();
        findPlayerView();
        setClickListener();
        if (TARGET_PLAY == target) {
            playArrowImageView.setImageResource(R.drawable.ic_pause_white);
            initAnimator();
            downloadAndPlay(currentBookContent);
        } else if (TARGET_INIT_UI == target) {
            playArrowImageView.setImageResource(R.drawable.ic_play_arrow_white);
        } else if (TARGET_RESUME_UI == target) {
            initAnimator();
            playArrowImageView.setImageResource(R.drawable.ic_pause_white);
        }
    }

    private static void initPlayerSetting() {
        // With no stored row, playSpeed keeps its current value, which is 1 on first use.
        BaseConfig baseConfig = new BaseConfigDAOImpl(mContext).queryBaseConfigById("book_player_voice_speed_id");
        if (baseConfig != null) {
            playSpeed = Float.parseFloat(baseConfig.getConfigValue());
        }
    }

    private static void findPlayerView() {
        Activity activity = (Activity) mContext;
        playerRelativeLayout = activity.findViewById(R.id.player_relativeLayout);
        playerLoadingProgressBar = activity.findViewById(R.id.player_loading_progressBar);
        playerBgImageView = activity.findViewById(R.id.player_bg_imageView);
        playArrowImageView = activity.findViewById(R.id.play_arrow_imageView);
        // The player bar is made visible on every initPlayer call, whatever the target.
        playerRelativeLayout.setVisibility(View.VISIBLE);
    }

    private static void setClickListener() {
        playerBgImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While a paragraph is being prepared (spinner shown), a tap waits for it.
                if (playerLoadingProgressBar.getVisibility() == View.VISIBLE) {
                    return;
                }
                // mediaPlayer is null before the first paragraph loads and after closePlayer, so
                // in those cases the tap starts loading instead of toggling.
                if (mediaPlayer == null) {
                    downloadAndPlay(currentBookContent);
                    CommonApi.sendAccessLog("2_5_0_0_1", mContext);
                } else {
                    playOrPause();
                }
            }
        });
    }

    /**
     * Needs a non-null mediaPlayer; the click listener checks that before calling here.
     */
    private static void playOrPause() {
        if(mediaPlayer.isPlaying()) {
            playerPause();
            CommonApi.sendAccessLog("2_5_0_0_2", mContext);
        } else {
            playerStart();
            CommonApi.sendAccessLog("2_5_0_0_1", mContext);
        }
    }

    public static boolean isPlaying() {
        if (mediaPlayer == null) return false;
        return mediaPlayer.isPlaying();
    }

    private static void playerPause() {
        mediaPlayer.pause();
        playArrowImageView.setImageResource(R.drawable.ic_play_arrow_white);
        animator.pause();
        updateFooterPlayer("pause");
    }

    private static void playerStart() {
        mediaPlayer.start();
        playArrowImageView.setImageResource(R.drawable.ic_pause_white);
        // A paused rotation resumes from the angle where it stopped instead of starting again from
        // 0 degrees.
        if (animator.isStarted()) {
            animator.resume();
        } else {
            animator.start();
        }

        updateFooterPlayer("start");
    }

    private static void closePlayer() {
        if (mediaPlayer != null) {
            // Setting the field to null is what makes the next tap on the cover reload through
            // downloadAndPlay.
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (playerRelativeLayout != null) {
            playerRelativeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Unlike closePlayer, this only hides the bar; playback and the highlight loop go on.
     */
    public static void hidePlayer() {
        if (playerRelativeLayout != null) {
            playerRelativeLayout.setVisibility(View.GONE);
        }
    }

    public static void setSpeed(float speed) {
        // Kept for the next paragraphs too, which startPlayerThread prepares with playSpeed.
        playSpeed = speed;
        // setPlaybackParams exists from API 23. Below that the speed is only stored, and playback
        // keeps the player's default speed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (mediaPlayer != null) {
                mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(speed));
            }
        }
    }

    private static void startPlayerThread(BookContent bookContent) {
        // Setting the flag first makes the previous paragraph's SeekBarThread leave its loop at
        // its next check. The flag is set even when the file is missing and the paragraph goes
        // back to download.
        isThreadStop = true;

        playerLoadingProgressBar.setVisibility(View.VISIBLE);

        File cachedFile = new File(bookContent.getVoiceCachePath());
        // A missing file sends the paragraph back through downloadAndPlay. That path returns here
        // through message 1 once the file is in the cache.
        if (!cachedFile.exists()) {
            downloadAndPlay(bookContent);
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // One paragraph at a time: a second load waits, then resets the same player.
                synchronized (BookPlayer.class) {
                    try {
                        if (mediaPlayer == null) {
                            mediaPlayer = new MediaPlayer();
                        } else {
                            mediaPlayer.reset();
                        }

                        Uri uri = FileUtil.getFileUri(mContext, bookContent.getVoiceCachePath());
                        mediaPlayer.setDataSource(mContext, uri);

                        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                mediaPlayer.start();
                                Message message =  mHandler.obtainMessage();
                                message.what =  4;
                                mHandler.sendMessage(message);
                            }
                        });

                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mediaPlayer) {
                                playNext();
                            }
                        });

                        // Applies the stored speed to the freshly reset player, so every paragraph
                        // keeps the chosen speed.
                        setSpeed(playSpeed);

                        // prepare() blocks this worker thread, which is why it is not on the UI
                        // thread. On IOException message 5 reports the failure and playIndex is
                        // left unchanged.
                        mediaPlayer.prepare();

                        // Still runs inside the lock on this worker thread, after prepare. The
                        // next paragraph's download then starts on a thread of its own.
                        setPlayIndex(bookContent);
                    } catch (IOException e) {
                        e.printStackTrace();
                        mHandler.sendEmptyMessage(5);
                    }
                }
            }
        }).start();

        // These run on the calling thread straight away, while preparation goes on, so the pause
        // icon and the rotation show during loading.
        playArrowImageView.setImageResource(R.drawable.ic_pause_white);
        initAnimator();
    }

    /**
     * A linear search by id. If no entry matches, playIndex keeps its old value, and cacheNext
     * works from that value.
     */
    private static void setPlayIndex(BookContent bookContent) {
        for (int i = 0; i < playList.size(); i ++) {
            if (playList.get(i).getId() == bookContent.getId()) {
                playIndex = i;
                break;
            }
        }

        cacheNext();

    }

    private static void cacheNext() {
        // A one-paragraph list replays itself in playNext, so there is nothing to fetch ahead.
        if (playList.size() == 1) return;

        // Steps the same way as playNext, so the file fetched ahead is the one playNext will ask
        // for. Example: with 4 entries and playIndex 3, nextIndex wraps to 0. If entry 0 has a
        // blank voice URL, entry 1 is fetched instead.
        int nextIndex = playIndex + 1;
        if (nextIndex >= playList.size()) {
            nextIndex = 0;
        }

        BookContent nextBookContent = playList.get(nextIndex);
        if (StringUtil.isBlank(nextBookContent.getVoiceUrl())) {
            if (nextIndex == playList.size() - 1) {
                nextIndex = 0;
            } else {
                nextIndex ++;
            }
            nextBookContent = playList.get(nextIndex);
        }

        System.out.println("Start cache next content: " + nextBookContent.getVoiceUrl());
        cacheBookContent(nextBookContent);
    }

    private static void playNext() {
        // A single paragraph replays from the start on the same player, with no reload and no new
        // highlight loop.
        if (playList.size() == 1) {
            mediaPlayer.seekTo(0);
            mediaPlayer.start();
            return;
        }

        // Example: with 3 entries and playIndex 2, the index wraps to 0. If entry 0's voice URL is
        // blank, entry 1 is taken. At most one entry is skipped.
        playIndex ++;
        if (playIndex >= playList.size()) {
            playIndex = 0;
        }

        // currentBookContent changes here, before loading. Because the running highlight loop
        // compares ids, this change also ends that loop.
        currentBookContent = playList.get(playIndex);
        if (StringUtil.isBlank(currentBookContent.getVoiceUrl())) {
            if (playIndex == playList.size() - 1) {
                playIndex = 0;
            } else {
                playIndex ++;
            }
            currentBookContent = playList.get(playIndex);
        }
        startPlayerThread(currentBookContent);

        CommonApi.sendAccessLog("2_6_0_0_" + currentBookContent.getId(), mContext);
    }

    private static void downloadAndPlay(BookContent bookContent) {
        // The paths are read on the calling thread and captured by the runnable; the URL is built
        // on the worker.
        String cachedFilePath = bookContent.getVoiceCachePath();
        String cacheFolderPath = bookContent.getVoiceCacheFolderPath();
        String voiceFileName =  bookContent.getVoiceFileName();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = BooksApi.getOssUrl(mContext, bookContent.getVoiceUrl());

                System.out.println("**** cachedFilePath **** : " + cachedFilePath);
                File cachedFile = new File(cachedFilePath);
                //文件存在，不执行下载
                if (cachedFile.exists()) {
                    System.out.println("cached file exist: " + cachedFile.getPath());
                    // Set on this worker thread before message 1 is sent, so the handler loads
                    // this paragraph even if another one was current.
                    currentBookContent = bookContent;
                    Message message =  mHandler.obtainMessage();
                    message.what =  1;
                    mHandler.sendMessage(message);
                } else {
                    // The file is downloaded under voiceFileName and then renamed to
                    // cachedFilePath. The exists check only sees the final name, so a partial file
                    // is never played. A failed download is reported by message 5.
                    DownloadUtil.get().download(url, cacheFolderPath, voiceFileName, new DownloadUtil.OnDownloadListener() {
                        @Override
                        public void onDownloadSuccess(File downloadedFile) {
                            FileUtil.renameFile(downloadedFile.getPath(), cachedFilePath);
                            System.out.println("cached file: " + cachedFilePath);
                            currentBookContent = bookContent;
                            Message message =  mHandler.obtainMessage();
                            message.what =  1;
                            mHandler.sendMessage(message);
                        }
                        @Override
                        public void onDownloading(int progress) {
                            System.out.println("startSilentDownload " + voiceFileName + " progress: " + progress );
                        }
                        @Override
                        public void onDownloadFailed(Exception e) {
                            System.out.println("startSilentDownload " + voiceFileName + " onDownloadFailed." );
                            e.printStackTrace();
                            mHandler.sendEmptyMessage(5);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Does the same cache check, download and rename as downloadAndPlay, but sends no message and
     * plays nothing. A failure is only logged, and the paragraph is fetched again when
     * downloadAndPlay finds no file for it.
     */
    private static void cacheBookContent(BookContent bookContent) {
        String cachedFilePath = bookContent.getVoiceCachePath();
        String cacheFolderPath = bookContent.getVoiceCacheFolderPath();
        String voiceFileName =  bookContent.getVoiceFileName();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = BooksApi.getOssUrl(mContext, bookContent.getVoiceUrl());

                System.out.println("**** cachedFilePath **** : " + cachedFilePath);
                File cachedFile = new File(cachedFilePath);
                //文件存在，不执行下载
                if (cachedFile.exists()) {
                    System.out.println("cached file exist: " + cachedFile.getPath());
                } else {
                    DownloadUtil.get().download(url, cacheFolderPath, voiceFileName, new DownloadUtil.OnDownloadListener() {
                        @Override
                        public void onDownloadSuccess(File downloadedFile) {
                            FileUtil.renameFile(downloadedFile.getPath(), cachedFilePath);
                            System.out.println("cached file: " + cachedFilePath);
                        }
                        @Override
                        public void onDownloading(int progress) {
                            System.out.println("startSilentDownload " + voiceFileName + " progress: " + progress );
                        }
                        @Override
                        public void onDownloadFailed(Exception e) {
                            System.out.println("startSilentDownload " + voiceFileName + " onDownloadFailed." );
                            e.printStackTrace();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Tells the footer player which chapter is playing and whether it started or paused.
     * currentBookContent must be set, because its chapter id is read.
     */
    private static void updateFooterPlayer(String action) {
        Intent intent = new Intent("com.cyrifen.reader_footer_player");
        intent.putExtra("book", book);
        intent.putExtra("chapterId", currentBookContent.getChapterId());
        intent.putExtra("chapterSize", chapterSize);
        intent.putExtra("targetAction", action);
        mContext.sendBroadcast(intent);
    }

    // Highlights the text segment matching the current playback position
    static class SeekBarThread implements Runnable {
        /**
         * Taken when the runnable is created on the handler thread, which ties the loop to the
         * paragraph that was current at message 4.
         */
        BookContent bookContent = currentBookContent;

        @Override
        public void run() {
            // The limit of -1 keeps trailing empty pieces. Joining the pieces back with commas
            // then gives the full text, so the lengths below add up to contentLength.
            String[] rowTextList = bookContent.getContent().split(",", -1);
            int contentLength = bookContent.getContent().length();
            int progress;
            String tempContent = "";
            String lastContentStr = "";
            // The loop runs until startPlayerThread sets isThreadStop, the player is released or
            // the current paragraph (by id) is another one.
            isThreadStop = false;
            while (mediaPlayer != null && !isThreadStop && bookContent.getId() == currentBookContent.getId()) {
                // The row adds the indent, so the text here is the paragraph's own, split after
                // each comma.
                tempContent = "";
                String newTempContent = "";
                String restContent = "";
                for (int i = 0; i < rowTextList.length; i++) {
                    String rowText = rowTextList[i] + (i < rowTextList.length - 1 ? "," : "");
                    // progress is the time at which this piece ends, taking time as spread evenly
                    // over characters. Example: for text "ab,cd" (5 chars) lasting 1000 ms, at
                    // position 700 ms: "ab," ends at 3/5 of 1000 = 600 ms, which is before 700, so
                    // it stays plain. "cd" ends at 5/5 = 1000 ms, so it gets the highlight tag.
                    progress = (int) (((float) (tempContent + rowText).length() / contentLength) * mediaPlayer
                            .getDuration());
                    if (progress >= mediaPlayer.getCurrentPosition() && (CommonUtils.isEmpty(newTempContent))) {
                        newTempContent = "<font color='#1ab394'>" + rowText + "</font>";
                        tempContent += newTempContent;
                        continue;
                    }

                    // After the highlight, pieces go to restContent. tempContent therefore ends
                    // with the highlighted piece, and comparing it is enough to tell where the
                    // highlight is.
                    if (!(CommonUtils.isEmpty(newTempContent))) {
                        restContent += rowText;
                    } else {
                        tempContent += rowText;
                    }
                }

                // A broadcast is sent only when the highlight moves, not on every 200 ms poll. If
                // the position is past every piece, nothing is highlighted, and the whole plain
                // text is sent once.
                if (!lastContentStr.equalsIgnoreCase(tempContent)) {
                    Intent intent = new Intent("com.cyrifen.reader_chapter_detail");
                    intent.putExtra("targetAction", "updateContent");
                    intent.putExtra("playIndex", playIndex);
                    intent.putExtra("contentStr", tempContent + restContent);
                    mContext.sendBroadcast(intent);
                    lastContentStr = tempContent;
                }
                newTempContent = "";
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static void initAnimator() {
        // Cancelling stops the old rotation on the same view before a new animator replaces it.
        if (animator != null) {
            animator.cancel();
        }
        animator = ObjectAnimator.ofFloat(playerBgImageView,"rotation", new float[]{0F, 360F});
        // One full turn every 10 seconds at constant speed, repeated without end.
        animator.setDuration(10000);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(ObjectAnimator.INFINITE);
        animator.setRepeatMode(ObjectAnimator.RESTART);
        if (animator.isStarted()) {
            animator.resume();
        } else {
            animator.start();
        }
    }

    private static void addBookHistory() {
        // There is nothing to record before a paragraph has been set.
        if (currentBookContent == null) return;
        BookHistoryDAOImpl bookHistoryDAO = new BookHistoryDAOImpl(mContext);
        // Saves the book with the chapter, the paragraph id and the playIndex reached, through
        // insertOrUpdate.
        bookHistoryDAO.insertOrUpdate(book.getId(), book.getCoverUrl(), chapterSize,
                currentBookContent.getChapterId(), currentBookContent.getId(), playIndex);
    }

    public static boolean isThePlayingChapter(int chapterId) {
        // Returns false until a paragraph has been set.
        if (currentBookContent == null) return false;
        return chapterId == currentBookContent.getChapterId();
    }

    public static int getPlayIndex() {
        return playIndex;
    }

}
