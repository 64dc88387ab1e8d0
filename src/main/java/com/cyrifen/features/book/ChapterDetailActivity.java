/*
 * Shows one chapter of a book as a scrolling list of English paragraphs. It also offers a chapter
 * picker popup, a word-meaning card that can save a word as a favorite, and links to the shared
 * BookPlayer to highlight the paragraph being played. The paragraph list and the chapter list load
 * in parallel on plain threads; each posts a numbered message (1 or 2) to mHandler, which swaps
 * the new list into its adapter on the main thread, and word lookups post message 3. initPlayer
 * acts only once both loaded flags are set, so it runs after whichever of the two loads finishes
 * second. Chapter changes, word lookups, setting changes and player events arrive as broadcasts
 * that chapterDetailReceiver dispatches on the targetAction extra; the receiver is registered in
 * initData and unregistered in onDestroy.
 */
package com.cyrifen.features.book;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.cyrifen.BaseActivity;
import com.cyrifen.R;
import com.cyrifen.adapter.book.BookChapterAdapter;
import com.cyrifen.adapter.book.BookContentAdapter;
import com.cyrifen.api.BooksApi;
import com.cyrifen.api.CommonApi;
import com.cyrifen.database.BaseConfigDAOImpl;
import com.cyrifen.database.BookChapterDAOImpl;
import com.cyrifen.database.WordsDAOImpl;
import com.cyrifen.database.WordsFavoriteDAOImpl;
import com.cyrifen.features.common.PlayerSetting;
import com.cyrifen.features.player.BookPlayer;
import com.cyrifen.model.BaseConfig;
import com.cyrifen.model.Book;
import com.cyrifen.model.BookChapter;
import com.cyrifen.model.BookContent;
import com.cyrifen.model.BookHistory;
import com.cyrifen.model.Word;
import com.cyrifen.model.WordsFavorite;
import com.cyrifen.utils.AnimationUtils;
import com.cyrifen.utils.DeviceUtil;
import com.cyrifen.widget.GlideRoundedCornersTransform;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

public class ChapterDetailActivity extends BaseActivity {

    // views
    private ImageView iconBack, wordFavoriteImageView, icSettingImageView, playerBgImageView;
    private TextView titleTextView, chapterTextView, playTipsTextView, wordMeaningTextView;
    private RelativeLayout loadingRelativeLayout,
            showChapterListRelativeLayout, chapterListPopupRelativeLayout;
    private ListView enContentListView;
    private CardView wordMeaningCardView;
    private GridView chapterDropGridView;
    private ImageView arrowImageView;
    private ProgressBar wordLoadingProgressBar;

    // data
    private int currentChapterId = 1;
    /**
     * Replaced as a whole by the worker in startListViewThread, not filled in place, so message 1
     * must hand the new reference to the adapter before it can show the rows.
     */
    private ArrayList<BookContent> enBookContentList = new ArrayList<>();
    /**
     * Also replaced wholesale by its worker thread; its size is passed to BookPlayer as the total
     * chapter count, so it must be loaded before initPlayer or a play broadcast uses it.
     */
    private ArrayList<BookChapter> bookChapterList = new ArrayList<>();
    private Book book;
    private BookHistory bookHistory;
    private BookContentAdapter bookContentAdapter;
    private BookChapterAdapter bookChapterAdapter;
    /**
     * Set by message 3 only when the lookup returns a word; the favorite toggle reads it together
     * with currentQueryBookContent.
     */
    private Word currentQueryWord;
    /**
     * Taken from the word-meaning broadcast; its id, with the word text, is the key for favorite
     * rows.
     */
    private BookContent currentQueryBookContent;

    /**
     * Set by message 1 and message 2 respectively, and neither is cleared afterwards. After a
     * chapter change, message 1 alone is enough for initPlayer to proceed.
     */
    private boolean bookContentFinishLoad =false;
    private boolean chapterListFinishLoad = false;
    /**
     * Mirrors whether a favorite row exists for the current word and paragraph, and decides
     * whether a click deletes or inserts.
     */
    private boolean isFavoriteSaved;
    /**
     * True when launched with a bookHistory extra, cleared by chapterChange and play broadcasts;
     * it decides whether message 2 writes the chapter label and whether initPlayer restores the
     * saved position.
     */
    private boolean isFromHistory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature is requested before setContentView, because window features must
        // be requested before any content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.chapter_detail);
        // Runs after setContentView so the layout's window exists when full-screen flags are
        // applied.
        DeviceUtil.fullScreen(this);

        // find components.
        findView();

        // setup onClickListeners.
        setOnClickListener();

        // init data
        initData();

        // init player setting for book.
        PlayerSetting.initView(ChapterDetailActivity.this);

        // test word meaning.
        testWordSearchThread();
    }

    /**
     * Must run before initData and setOnClickListener, which both write to these views; a view
     * missing from the layout stays null here.
     */
    private void findView() {
        iconBack = findViewById(R.id.ic_icon_back);
        titleTextView = findViewById(R.id.title_textView);
        playTipsTextView = findViewById(R.id.play_tips_textView);
        enContentListView = findViewById(R.id.en_content_listView);
        icSettingImageView = findViewById(R.id.ic_setting_imageView);
        chapterTextView = findViewById(R.id.chapter_textView);
        loadingRelativeLayout = findViewById(R.id.loading_relativeLayout);
        playerBgImageView = findViewById(R.id.player_bg_imageView);
        wordMeaningCardView = findViewById(R.id.word_meaning_cardView);
        wordMeaningTextView = findViewById(R.id.word_meaning_textView);
        wordFavoriteImageView = findViewById(R.id.word_favorite_imageView);
        wordLoadingProgressBar = findViewById(R.id.word_loading_progressBar);
        chapterDropGridView = findViewById(R.id.chapter_list_gridView);
        showChapterListRelativeLayout = findViewById(R.id.chapter_relativeLayout);
        chapterListPopupRelativeLayout = findViewById(R.id.chapter_list_popup_relativeLayout);
        arrowImageView = findViewById(R.id.arrow_imageView);
    }

    /**
     * Reads the book (required: its title, default chapter and id are used unconditionally) and an
     * optional history record. It then binds adapters, starts both loads and registers the
     * receiver.
     */
    private void initData() {

        Intent intent = this.getIntent();
        if (intent != null) {
            book = (Book) intent.getSerializableExtra("book");
            bookHistory = (BookHistory) intent.getSerializableExtra("bookHistory");
            if (bookHistory != null) {
                // if it's from history page, will start from history chapter.
                currentChapterId = intent.getIntExtra("chapterId", 0);
                // Reads the chapter from the local table, which message 2 fills through
                // insertOrUpdateBatch. The label becomes prefix + order + "/" + total + suffix,
                // e.g. "3/12" between the two strings.
                BookChapter chapter = new BookChapterDAOImpl(this).queryById(bookHistory.getChapterId());
                String chapterText = getString(R.string.label_chapter_prefix) + chapter.getOrderIndex()
                        + "/" + bookHistory.getTotalChapters() + getString(R.string.label_chapter_suffix);
                chapterTextView.setText(chapterText);
                isFromHistory = true;
            } else {
                // if it's not from history page, will start from default chapter.
                currentChapterId = book.getDefaultChapterId();
            }
            // update book title
            titleTextView.setText(book.getTitle());
        }
        // list view.
        bookContentAdapter = new BookContentAdapter(this, enBookContentList);
        enContentListView.setAdapter(bookContentAdapter);

        bookChapterAdapter = new BookChapterAdapter(this, bookChapterList);
        chapterDropGridView.setAdapter(bookChapterAdapter);
        // The two loads run concurrently and may finish in either order, which is why initPlayer
        // checks both flags.
        startListViewThread(currentChapterId);
        startChapterListPopupThread();

        // register broadcast receiver.
        IntentFilter chapterDetailFilter = new IntentFilter("com.cyrifen.reader_chapter_detail");
        // On API 33 and later, a receiver registered at runtime must say whether it is exported.
        // It is not exported here, and below API 33 androidx guards it with this app's signature
        // permission, so only this app's broadcasts arrive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(chapterDetailReceiver, chapterDetailFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ContextCompat.registerReceiver(this, chapterDetailReceiver, chapterDetailFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    private void setOnClickListener() {
        iconBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing leads to onDestroy, which unregisters the receiver.
                ChapterDetailActivity.this.finish();
            }
        });
        // Any press or drag on the content closes the three popups.
        enContentListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        dismissAllPopup();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        dismissAllPopup();
                        break;
                }
                // Returning false leaves the event to the ListView, so scrolling and item clicks
                // still work.
                return false;
            }
        });
        // Toggles the chapter grid while closing the word card and the settings panel, so only one
        // popup is open at a time.
        showChapterListRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wordMeaningCardView.setVisibility(View.GONE);
                PlayerSetting.dismissLayout();
                if (chapterListPopupRelativeLayout.getVisibility() == View.GONE) {
                    chapterListPopupRelativeLayout.setVisibility(View.VISIBLE);
                    // Offsets are raw pixels from the tapped view's position, e.g. a view at x 40,
                    // y 20 puts the arrow at x 190 and the popup at y 110.
                    arrowImageView.setX(v.getX() + 150);
                    chapterListPopupRelativeLayout.setY(v.getY() + 90);

                    // The adapter gets the displayed chapter before the refresh so it can mark it
                    // in the grid.
                    bookChapterAdapter.currentChapterId = currentChapterId;
                    bookChapterAdapter.notifyDataSetChanged();
                } else {
                    chapterListPopupRelativeLayout.setVisibility(View.GONE);
                }
            }
        });
        icSettingImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wordMeaningCardView.setVisibility(View.GONE);
                chapterListPopupRelativeLayout.setVisibility(View.GONE);
                // The settings panel is placed at the tapped icon's coordinates.
                PlayerSetting.setVisibility(v.getX(), v.getY());

                CommonApi.sendAccessLog("2_1_0_0_0", ChapterDetailActivity.this);
            }
        });
        // The icon is shown only after a successful lookup (message 3), so both current-query
        // fields are set when this runs.
        wordFavoriteImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFavoriteSaved) {
                    // The row is identified by word text plus paragraph id, matching the query
                    // used in message 3.
                    new WordsFavoriteDAOImpl(ChapterDetailActivity.this).delete(
                            currentQueryWord.getWord(), currentQueryBookContent.getId());
                    wordFavoriteImageView.setImageResource(R.drawable.ic_favorite);
                    isFavoriteSaved = false;
                } else {
                    // The saved row records book title, meaning, word, paragraph id and the
                    // chapter currently displayed.
                    WordsFavoriteDAOImpl dao = new WordsFavoriteDAOImpl(ChapterDetailActivity.this);
                    WordsFavorite wordsFavorite = new WordsFavorite();
                    wordsFavorite.setBookTitle(book.getTitle());
                    wordsFavorite.setMeaning(currentQueryWord.getMeaning());
                    wordsFavorite.setWord(currentQueryWord.getWord());
                    wordsFavorite.setBookContentId(currentQueryBookContent.getId());
                    wordsFavorite.setBookChapterId(currentChapterId);
                    dao.insertOrUpdate(wordsFavorite);
                    wordFavoriteImageView.setImageResource(R.drawable.ic_favorite_active);
                    isFavoriteSaved = true;
                }
            }
        });
    }

    /**
     * Runs on every content load while no "click_content_to_play" config row exists, and this
     * method never writes that row. The timeline is: a hide animation starts at 0 ms, a show
     * animation at 2000 ms and a second hide at 4000 ms, each lasting 2000 ms.
     */
    private void showPlayTips() {
        BaseConfigDAOImpl dao = new BaseConfigDAOImpl(this);
        if (dao.queryBaseConfigById("click_content_to_play") == null) {
            playTipsTextView.setVisibility(View.VISIBLE);
            AnimationUtils.setHideAnimation(playTipsTextView, 2000);
            playTipsTextView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AnimationUtils.setShowAnimation(playTipsTextView, 2000);
                }
            }, 2000L);

            playTipsTextView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AnimationUtils.setHideAnimation(playTipsTextView, 2000);
                }
            }, 4000L);
        }
    }

    /**
     * Closes the word card, chapter grid and player settings together; used on touches in the
     * list.
     */
    private void dismissAllPopup() {
        wordMeaningCardView.setVisibility(View.GONE);
        chapterListPopupRelativeLayout.setVisibility(View.GONE);
        PlayerSetting.dismissLayout();
    }

    /**
     * Loads one chapter's paragraphs off the main thread and reports with message 1.
     */
    private void startListViewThread(final int chapterId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // currentChapterId changes as soon as the load starts, not when it ends, so
                // loadChapter's same-chapter check compares against the latest requested chapter.
                currentChapterId = chapterId;
                enBookContentList = BooksApi.getChapterEnContentList(ChapterDetailActivity.this, chapterId);
                Message msg = mHandler.obtainMessage();
                msg.what = 1;
                mHandler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Loads the book's chapter list off the main thread and reports with message 2.
     */
    private void startChapterListPopupThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The overlay is shown on the main thread, before this load's message 2 can hide it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingRelativeLayout.setVisibility(View.VISIBLE);
                    }
                });
                // Uses book.getId(), so a book extra is needed even for this background load.
                bookChapterList = BooksApi.getBookChapterList(ChapterDetailActivity.this, book.getId());
                Message msg = mHandler.obtainMessage();
                msg.what = 2;
                mHandler.sendMessage(msg);
            }
        }).start();
    }

    // scroll to the sentence at playIndex and highlight it after firstColorDuration ms.
    private void updateListViewUI(final int playIndex, final int verticalOffsetPercent,
                                  final int highLightDuration, final int firstColorDuration) {
        // Putting the row before the played one at the top keeps the played row one row down from
        // the top. Index 0 leaves the scroll position as it is.
        if (playIndex > 0) {
            enContentListView.setSelection(playIndex - 1);
        }
        // The delay lets the list lay out after setSelection before its child rows are looked up.
        enContentListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateSelectionView(playIndex);
            }
        }, firstColorDuration);
    }

    /**
     * ListView only holds views for visible rows, so the child index is the position minus the
     * first visible position. For example, playIndex 7 with row 5 first on screen gives child 2.
     */
    private void updateSelectionView(int playIndex) {
        int firstVisible = enContentListView.getFirstVisiblePosition();
        int index = playIndex - firstVisible;
        View view = enContentListView.getChildAt(index);
        BookContent bookContent = enBookContentList.get(playIndex);
        // The flag is also set on the model so the highlight survives when the row is bound again.
        bookContent.setPlaying(true);

        bookContentAdapter.updateView(view, playIndex, bookContent);
    }

    /**
     * Inflates and measures every row to give the list a height equal to all its rows plus
     * dividers. For example, 3 rows of 100 px with 2 px dividers give 300 + 2×2 = 304. The cost
     * grows with the number of paragraphs.
     */
    public void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            View listItem = listAdapter.getView(i, null, listView);
            // A measure spec of 0 is UNSPECIFIED in both directions, so each row reports its
            // natural size.
            listItem.measure(0, 0);
            totalHeight = totalHeight + listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
        layoutParams.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(layoutParams);
    }

    /**
     * Created in a field initializer on the main thread, so every message below is handled on the
     * main thread and may touch views.
     */
    final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // Message 1, content loaded: bind the list, mark it loaded, try to start the
                    // player, then hide the overlay.
                    bookContentAdapter.bookContentList = enBookContentList;
                    bookContentAdapter.notifyDataSetChanged();
                    bookContentFinishLoad = true;
                    // after book content finish load, init player.
                    initPlayer();
                    showPlayTips();
                    setListViewHeightBasedOnChildren(enContentListView);
                    loadingRelativeLayout.setVisibility(View.GONE);
                    break;
                case 2:
                    // Message 2, chapter list loaded. The label is written here only when not from
                    // history, with the fixed numerator "1/" followed by the chapter count.
                    bookChapterAdapter.bookChapterList = bookChapterList;
                    bookChapterAdapter.notifyDataSetChanged();

                    if (!isFromHistory) {
                        String chapterText = getString(R.string.label_chapter_prefix) + "1/" +bookChapterList.size()
                                + getString(R.string.label_chapter_suffix);
                        chapterTextView.setText(chapterText);
                    }

                    // db code.
                    BookChapterDAOImpl bookChapterDAO = new BookChapterDAOImpl(ChapterDetailActivity.this);
                    // Stores the chapters locally; initData's history path reads chapters back
                    // from this table.
                    bookChapterDAO.insertOrUpdateBatch(bookChapterList);

                    // The chapter selector appears only once there is a list to show in it.
                    showChapterListRelativeLayout.setVisibility(View.VISIBLE);
                    chapterListFinishLoad = true;
                    // after chapterList finish load, init player.
                    initPlayer();
                    loadingRelativeLayout.setVisibility(View.GONE);
                    break;
                case 3:
                    // A null obj means the lookup found nothing, and the card shows the not-found
                    // text with no favorite icon.
                    if (msg.obj != null) {
                        currentQueryWord = (Word) msg.obj;
                        wordMeaningTextView.setText(currentQueryWord.getMeaning());
                        wordLoadingProgressBar.setVisibility(View.GONE);

                        // when search word got result, save the word to db.
                        WordsDAOImpl cacheDao = new WordsDAOImpl(ChapterDetailActivity.this);
                        // Each found word is written to the local words table.
                        cacheDao.insertOrUpdate(currentQueryWord);

                        // when word meaning loaded, check favorite saved or not,
                        // to determine show which image for favorite.
                        WordsFavoriteDAOImpl favoriteDAO = new WordsFavoriteDAOImpl(ChapterDetailActivity.this);
                        // Checks for an existing favorite row so the icon and isFavoriteSaved
                        // start in the right state.
                        WordsFavorite wordsFavorite = favoriteDAO.query(currentQueryWord.getWord(), currentQueryBookContent.getId());
                        if (wordsFavorite != null) {
                            // show active image;
                            isFavoriteSaved = true;
                            wordFavoriteImageView.setImageResource(R.drawable.ic_favorite_active);
                        } else {
                            isFavoriteSaved = false;
                            wordFavoriteImageView.setImageResource(R.drawable.ic_favorite);
                        }
                        // show favorite image view.
                        wordFavoriteImageView.setVisibility(View.VISIBLE);
                    } else {
                        // word meaning not found.
                        wordMeaningTextView.setText(R.string.label_word_not_found);
                        wordLoadingProgressBar.setVisibility(View.GONE);
                    }

                    // Logs the lookup with the word held in currentQueryWord.
                    if (currentQueryWord != null) {
                        CommonApi.sendAccessLog("2_3_0_0_0", currentQueryWord.getWord(), ChapterDetailActivity.this);
                    }
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Pairs with the registration in initData, so each created activity unregisters exactly
        // once.
        unregisterReceiver(chapterDetailReceiver);
        super.onDestroy();
    }

    /**
     * Runs on the main thread because it is registered without a handler. Actions are matched
     * case-insensitively, and a missing targetAction matches no branch.
     */
    private BroadcastReceiver chapterDetailReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String targetAction = intent.getStringExtra("targetAction");
            if ("chapterChange".equalsIgnoreCase(targetAction)) {
                // Cleared before loading so initPlayer, after the new chapter loads, does not
                // restore the history position.
                isFromHistory = false;
                loadChapter(intent);
            } else if ("wordMeaning".equalsIgnoreCase(targetAction)) {
                searchWord(intent);
            } else if ("settingChange".equalsIgnoreCase(targetAction)) {
                settingRefresh();
            } else if ("play".equalsIgnoreCase(targetAction)) {
                // The overlay stays visible until the "playerStarted" broadcast hides it. The
                // position extra defaults to the first paragraph.
                loadingRelativeLayout.setVisibility(View.VISIBLE);
                int playIndex = intent.getIntExtra("position", 0);
                // init book player
                BookPlayer.initPlayer(ChapterDetailActivity.this,
                        book, enBookContentList, playIndex, bookChapterList.size(),
                        BookPlayer.TARGET_PLAY);

                loadCoverIntoImage();
                isFromHistory = false;
            } else if ("playerStarted".equalsIgnoreCase(targetAction)) {
                loadingRelativeLayout.setVisibility(View.GONE);
                // The played paragraph is highlighted only when the player's chapter is the one on
                // screen.
                if (BookPlayer.isThePlayingChapter(currentChapterId)) {
                    updateListViewUI(BookPlayer.getPlayIndex(), -400, 2000, 1000);
                }
            } else if ("updateContent".equalsIgnoreCase(targetAction)
                    && BookPlayer.isThePlayingChapter(currentChapterId)) {
                int playIndex = intent.getIntExtra("playIndex", 0);
                String newContentStr = intent.getStringExtra("contentStr");

                // Only on the playing chapter, as for "playerStarted", with the same
                // position-to-child mapping as updateSelectionView. The highlighted text goes
                // to the row only; the model keeps the paragraph's own text, which the row shows
                // again once it is no longer playing.
                int firstVisible = enContentListView.getFirstVisiblePosition();
                int index = playIndex - firstVisible;
                View view = enContentListView.getChildAt(index);
                BookContent bookContent = new BookContent();
                bookContent.setPlaying(true);
                bookContent.setContent(newContentStr);

                bookContentAdapter.updateView(view, playIndex, bookContent);
            }
        }
    };

    /**
     * Looks up a word off the main thread and reports the possibly null result with message 3.
     */
    private void startWordMeaningThread(final String wordStr) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Word word =  CommonApi.getWordMeaning(ChapterDetailActivity.this,  wordStr);
                Message msg = mHandler.obtainMessage();
                msg.what = 3;
                msg.obj = word;
                mHandler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Places the word card near the tap. When the tap is within 250 px of the screen centre or
     * right of it, the card moves to 300 px left of the centre. For example, on a 1080 px screen
     * (half 540), x 400 gives 540 − 400 = 140 < 250, so x becomes 240, while x 200 stays.
     */
    private void fixWordMeaningPosition(float x, float y) {
        int deviceWidthHalf = DeviceUtil.getDeviceWidth() / 2;

        if (deviceWidthHalf - x < 250) { /* is clicked word at right side? */
            x = deviceWidthHalf - 300;
        }
        // Taps above y 600 put the card 30 px below the tap; lower taps put it 550 px above, e.g.
        // y 900 gives 350.
        if (y < 600) {
            wordMeaningCardView.setY(y + 30);
        } else {
            wordMeaningCardView.setY(y - 550);
        }

        wordMeaningCardView.setX(x);
        wordMeaningCardView.setVisibility(View.VISIBLE);
    }

    /**
     * Loads the book's cached cover as a bitmap, with all corners rounded at radius 100, into the
     * player background.
     */
    private void loadCoverIntoImage() {
        // round player background.
        GlideRoundedCornersTransform roundedCornersTransform =
                new GlideRoundedCornersTransform(100.0F,
                        GlideRoundedCornersTransform.CornerType.ALL);
        RequestOptions requestOptions = new RequestOptions().transform(roundedCornersTransform);

        Glide.with(this).asBitmap()
                .load(book.getCoverCachePath())
                .apply(requestOptions)
                .into(playerBgImageView);
    }

    /**
     * Handles a chapterChange broadcast by closing the grid and loading the new chapter. An id of
     * 0 (extra missing) or the chapter already requested does nothing beyond closing the grid.
     */
    private void loadChapter(Intent intent) {
        chapterListPopupRelativeLayout.setVisibility(View.GONE);
        int newChapterId = intent.getIntExtra("chapterId", 0);
        intent.getIntExtra("chapterIndex", 0);
        if (newChapterId != 0 && newChapterId != currentChapterId) {
            startListViewThread(newChapterId);
            // The label text comes ready-made from the sender.
            String chapterText = intent.getStringExtra("chapterText");
            chapterTextView.setText(chapterText);
            loadingRelativeLayout.setVisibility(View.VISIBLE);

            // The access code embeds book and chapter ids, e.g. book 5, chapter 12 gives
            // "2_0_0_5_12".
            String accessCode = "2_0_0_" + book.getId() + "_" + newChapterId;
            CommonApi.sendAccessLog(accessCode, this);
        }
    }

    /**
     * Applies the stored content font size to the adapter. Nothing changes if no config row
     * exists, and a non-numeric value makes parseInt throw NumberFormatException.
     */
    private void settingRefresh() {
        // refresh content font size.
        BaseConfigDAOImpl configDAO = new BaseConfigDAOImpl(this);
        BaseConfig baseConfig = configDAO.queryBaseConfigById("book_player_content_font_size_id");
        if (baseConfig != null) {
            bookContentAdapter.textSize = Integer.parseInt(baseConfig.getConfigValue());
            bookContentAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Resets the card to its searching state before the lookup thread starts, then shows it right
     * away at the tap position, so it is visible while the result is pending.
     */
    private void searchWord(Intent intent) {
        wordLoadingProgressBar.setVisibility(View.VISIBLE);
        wordFavoriteImageView.setVisibility(View.GONE);
        wordMeaningTextView.setText(R.string.label_searching);
        String wordStr = intent.getStringExtra("word");
        currentQueryBookContent = (BookContent) intent.getSerializableExtra("bookContent");
        startWordMeaningThread(wordStr);

        // Coordinates default to 0 when the sender omits them.
        float x = intent.getFloatExtra("x", 0);
        float y = intent.getFloatExtra("y", 0);

        // fix word meaning popup window.
        fixWordMeaningPosition(x, y);
    }

    /**
     * Runs one lookup for the fixed word "test" at start-up and discards the result; any effect
     * comes from inside getWordMeaning.
     */
    private void testWordSearchThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                CommonApi.getWordMeaning(ChapterDetailActivity.this, "test");
            }
        }).start();
    }

    /**
     * Called after each of messages 1 and 2, and acts only when both loads are done. The first
     * branch restores a history position, the second resumes a player already on this chapter, and
     * otherwise the list scrolls to the top and the player is hidden.
     */
    private void initPlayer() {
        if (bookContentFinishLoad && chapterListFinishLoad) {

            if (isFromHistory && currentChapterId == bookHistory.getChapterId()) {
                // if user select history chapter, highlight the color, and init book player.
                int state;
                // A player already running gets its UI resumed rather than set up from scratch.
                if (BookPlayer.isPlaying()) {
                    state = BookPlayer.TARGET_RESUME_UI;
                } else {
                    state = BookPlayer.TARGET_INIT_UI;
                }
                updateListViewUI(bookHistory.getContentIndex(),
                        -400, 2000, 1000);
                // load cover image.
                loadCoverIntoImage();

                // The player starts at the saved paragraph index with the chapter count from the
                // loaded list.
                BookPlayer.initPlayer(ChapterDetailActivity.this, book, enBookContentList,
                        bookHistory.getContentIndex(), bookChapterList.size(), state);
            } else if (BookPlayer.isThePlayingChapter(currentChapterId)
                    && BookPlayer.isPlaying()) {

                updateListViewUI(BookPlayer.getPlayIndex(), -400, 2000, 1000);
                // load cover image.
                loadCoverIntoImage();

                // Passes the player's own index back to it so the UI resumes where playback is.
                BookPlayer.initPlayer(ChapterDetailActivity.this, book, enBookContentList,
                        BookPlayer.getPlayIndex(), bookChapterList.size(), BookPlayer.TARGET_RESUME_UI);

            } else {
                // select another chapter, need to hide player.
                if (!isFromHistory) {
                    enContentListView.setSelection(0);
                    BookPlayer.hidePlayer();
                }
            }
        }
    }

}
