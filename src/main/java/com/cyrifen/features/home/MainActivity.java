/*
 * Builds the home screen: views are looked up first, then the tab items, the fragment list and the
 * rotation animator are created, and listeners and the footer receiver are attached last. Each
 * footer broadcast updates the current book, chapter id and latest history row. A cover click
 * packs that state into an intent for ChapterDetailActivity. The animator is started, resumed or
 * paused according to the broadcast's targetAction, or started from history when BookPlayer
 * reports playback.
 */
package com.cyrifen.features.home;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cyrifen.BaseActivity;
import com.cyrifen.R;
import com.cyrifen.api.CommonApi;
import com.cyrifen.database.BookDAOImpl;
import com.cyrifen.database.BookHistoryDAOImpl;
import com.cyrifen.features.book.BookFragment;
import com.cyrifen.features.book.ChapterDetailActivity;
import com.cyrifen.features.me.MeFragment;
import com.cyrifen.features.player.BookPlayer;
import com.cyrifen.model.Book;
import com.cyrifen.model.BookHistory;
import com.cyrifen.utils.DeviceUtil;
import com.cyrifen.utils.RateUtil;
import com.cyrifen.widget.GlideRoundedCornersTransform;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.chaychan.library.BottomBarItem;
import com.chaychan.library.BottomBarLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the two bottom-tab fragments and a footer mini player whose cover art spins while a book
 * is playing. The footer is driven by "com.cyrifen.reader_footer_player" broadcasts; book, chapter
 * and history state persists between them.
 */
public class MainActivity extends BaseActivity {

    private FrameLayout mFlContent;
    private BottomBarLayout mBottomBarLayout;
    /**
     * The index matches the bottom bar position: 0 is BookFragment and 1 is MeFragment, in the
     * order initData adds them. changeFragment looks fragments up by that index.
     */
    private List<Fragment> mFragmentList = new ArrayList<>();

    private ImageView playerBgImageView;
    private ImageView playArrowImageView;
    private RelativeLayout footerPlayerRelativeLayout;

    private BookHistory lastBookHistory;
    private Book footerPlayerBook;
    /**
     * The chapter opened by a cover click. It comes from history, from the broadcast extra, or
     * keeps its previous value when a broadcast carries neither a chapter nor a book.
     */
    private int chapterId;
    /**
     * Static, so it keeps a reference to the playerBgImageView it was built on; initAnimator
     * replaces it on each onCreate, and onDestroy cancels this instance's spin.
     */
    private static ObjectAnimator animator;

    /**
     * These three arrays are parallel: index i gives tab i's normal icon, selected icon and title.
     * The initData loop runs over mTitleIds, so the other two need at least as many entries.
     */
    private int[] mNormalIconIds = new int[]{R.drawable.ic_book_inactive, R.drawable.ic_me_inactive};
    private int[] mSelectedIconIds = new int[]{R.drawable.ic_book_active, R.drawable.ic_me_active};
    private int[] mTitleIds = new int[]{R.string.label_books, R.string.label_me};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dynamic_add_item);
        DeviceUtil.fullScreen(this);
        initView();
        // initView has to come first, because this step uses mBottomBarLayout and builds the
        // animator on playerBgImageView.
        initData();
        initListener();
        // Registered after initData, so the animator that the receiver starts and pauses already
        // exists.
        registerReceiver();
    }

    private void initView() {
        mFlContent = findViewById(R.id.fl_content);
        mBottomBarLayout = findViewById(R.id.bbl);
        playerBgImageView = findViewById(R.id.player_bg_imageView);
        playArrowImageView = findViewById(R.id.play_arrow_imageView);
        footerPlayerRelativeLayout = findViewById(R.id.footer_player_relativeLayout);
    }

    private void initData() {
        for (int i = 0; i < mTitleIds.length; i++) {
            BottomBarItem bottomBarItem = createBottomBarItem(i);
            mBottomBarLayout.addItem(bottomBarItem);
        }

        mFragmentList.add(new BookFragment());
        mFragmentList.add(new MeFragment());
        // Shows the books tab at startup. Later switches come through the bar's selection
        // listener.
        changeFragment(0);
        initAnimator();
    }

    private BottomBarItem createBottomBarItem(int index) {
        return new BottomBarItem.Builder(this)
                .titleTextSize(8)
                .titleNormalColor(R.color.tab_normal_color)
                .titleSelectedColor(R.color.tab_selected_color)
                .create(mNormalIconIds[index], mSelectedIconIds[index], getString(mTitleIds[index]));
    }

    private  void registerReceiver(){
        // register broadcast receiver
        IntentFilter intentFilter = new IntentFilter("com.cyrifen.reader_footer_player");
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from this app. onDestroy
        // unregisters the receiver.
        ContextCompat.registerReceiver(this, footerPlayerReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void initListener() {
        mBottomBarLayout.setOnItemSelectedListener(new BottomBarLayout.OnItemSelectedListener() {
            @Override
            public void onItemSelected(BottomBarItem bottomBarItem, int previousPosition, int currentPosition) {
                Log.i("MainActivity", "position: " + currentPosition);
                // The same fragment instance from mFragmentList is reused on every switch, so
                // per-instance state such as MeFragment's cached view survives tab changes.
                changeFragment(currentPosition);
            }
        });

        playerBgImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click does nothing until history or a broadcast has set a book, or after a
                // broadcast without a book extra has cleared it.
                if(null == footerPlayerBook){
                    return;
                }
                // The log id ends with the book id, so a book with id 42 gives "1_2_0_0_42".
                CommonApi.sendAccessLog("1_2_0_0_" + footerPlayerBook.getId(), MainActivity.this);

                Intent intent = new Intent(MainActivity.this, ChapterDetailActivity.class);
                intent.putExtra("book",footerPlayerBook);
                // lastBookHistory is null when no history row exists, and it is passed that way.
                intent.putExtra("bookHistory", lastBookHistory);
                intent.putExtra("chapterId",chapterId);
                startActivity(intent);
            }
        });
    }

    private void changeFragment(int index) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // replace removes whatever fragment the container held before adding the chosen one.
        ft.replace(R.id.fl_content, mFragmentList.get(index));
        ft.commit();
    }

    private void initAnimator() {
        // One full turn takes 10000 ms, linear and repeating forever, so the cover turns at 36
        // degrees per second. The spin only starts when a receiver action or the history check
        // calls start.
        animator = ObjectAnimator.ofFloat(playerBgImageView, "rotation", 0f, 360f);
        animator.setDuration(10000);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.resume();
    }

    /**
     * Fills the footer from the most recent history row: the book found by its id, the chapter,
     * the cached cover, and a pause icon plus spin when BookPlayer is playing. It returns false
     * without touching the footer when no history row exists, so the caller can fall back to the
     * broadcast's book.
     */
    private boolean footerPlayerInitByHistory(){
        lastBookHistory = new BookHistoryDAOImpl(MainActivity.this).queryLastOne();
        if(null != lastBookHistory){
            BookDAOImpl bookDAO = new BookDAOImpl(MainActivity.this);
            footerPlayerBook = bookDAO.queryById(lastBookHistory.getBookId());
            chapterId = lastBookHistory.getChapterId();
            footerPlayerRelativeLayout.setVisibility(View.VISIBLE);
            loadCoverIntoImage(lastBookHistory.getCoverCachePath());
            if(BookPlayer.isPlaying()){
                animator.start();
                playArrowImageView.setImageResource(R.drawable.ic_pause_white);
            }else{
                playArrowImageView.setImageResource(R.drawable.ic_play_arrow_white);
            }
            return true;
        }
        return false;
    }

    private BroadcastReceiver footerPlayerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast overwrites the book. One without a book extra sets it to null, which
            // turns later cover clicks into no-ops.
            footerPlayerBook = (Book)intent.getSerializableExtra("book");
            // The chapter comes from the extra if present, else from the book's default chapter,
            // else stays as before when no book came. Example: a book whose default chapter is 3,
            // sent without a chapterId extra, gives 3.
            chapterId = intent.getIntExtra("chapterId", null != footerPlayerBook ? footerPlayerBook.getDefaultChapterId() : chapterId);
            String targetAction = intent.getStringExtra("targetAction");
            // For init, history wins over the broadcast's book. Both init and start need a book
            // whose cover URL is not the empty string.
            if("init".equalsIgnoreCase(targetAction) && null != footerPlayerBook && !"".equalsIgnoreCase(footerPlayerBook.getCoverUrl())){
                if(!footerPlayerInitByHistory()) {
                    footerPlayerRelativeLayout.setVisibility(View.VISIBLE);
                    loadCoverIntoImage(footerPlayerBook.getCoverCachePath());
                }
            }else if("start".equalsIgnoreCase(targetAction) && null != footerPlayerBook && !"".equalsIgnoreCase(footerPlayerBook.getCoverUrl())){
                footerPlayerRelativeLayout.setVisibility(View.VISIBLE);
                loadCoverIntoImage(footerPlayerBook.getCoverCachePath());
                playArrowImageView.setImageResource(R.drawable.ic_pause_white);
                // isStarted stays true while paused, so a paused spin resumes from its current
                // angle instead of restarting at 0 degrees.
                if(animator.isStarted()){
                    animator.resume();
                }else {
                    animator.start();
                }
            }else if("pause".equalsIgnoreCase(targetAction)){
                animator.pause();
                playArrowImageView.setImageResource(R.drawable.ic_play_arrow_white);
            }

            // History is re-read after every broadcast, whatever its action, so a cover click
            // passes the latest saved row.
            BookHistoryDAOImpl bookHistoryDao = new BookHistoryDAOImpl(MainActivity.this);
            lastBookHistory = bookHistoryDao.queryLastOne();
        }
    };

    @Override
    public void onBackPressed() {
        // super is not called, so Back shows the rating dialog instead of finishing the activity
        // here.
        RateUtil.showRatingDialog(this);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(footerPlayerReceiver);
        // A newer MainActivity (after a language change) has its own animator, which keeps running.
        if (animator.getTarget() == playerBgImageView) {
            animator.cancel();
        }
        super.onDestroy();
    }

    private void loadCoverIntoImage(String imagePath) {
        // Rounds all corners with radius 100. The bitmap is loaded from the local cover cache
        // path, not from the cover URL.
        GlideRoundedCornersTransform roundedCornersTransform = new GlideRoundedCornersTransform(100, GlideRoundedCornersTransform.CornerType.ALL);

        RequestOptions options = new RequestOptions().transform(roundedCornersTransform);

        Glide.with(this)
                .asBitmap()
                .load(imagePath)
                .apply(options)
                .into(playerBgImageView);
    }
}
