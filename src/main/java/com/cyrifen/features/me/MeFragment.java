/*
 * Fills the "me" tab with a horizontal strip of recent reading history and a flow of favorite-word
 * chips. Tapping a chip shows a card with the word's meaning and its source list. The inflated
 * view is kept in contentView, so views and listeners are set up once, and later view creations
 * only reload data. History is queried on a worker thread and handed to the main thread as message
 * 1 on mHandler. Each cover is then checked or downloaded on its own thread, and message 2,
 * carrying the row index, refreshes that one row.
 */
package com.cyrifen.features.me;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrifen.R;
import com.cyrifen.adapter.me.BookHistoryAdapter;
import com.cyrifen.adapter.me.FavoriteFromAdapter;
import com.cyrifen.api.BooksApi;
import com.cyrifen.api.CommonApi;
import com.cyrifen.database.BookHistoryDAOImpl;
import com.cyrifen.database.WordsFavoriteDAOImpl;
import com.cyrifen.features.common.AppSettingActivity;
import com.cyrifen.model.BookHistory;
import com.cyrifen.model.WordsFavorite;
import com.cyrifen.utils.CommonUtils;
import com.cyrifen.utils.DownloadUtil;
import com.cyrifen.utils.FileUtil;
import com.cyrifen.widget.FlowLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MeFragment extends Fragment {

    /**
     * Null until the first onCreateView. A non-null value is how later calls skip inflation and
     * listener setup.
     */
    private View contentView = null;
    private RelativeLayout mainRelativeLayout;
    private ProgressBar bookLoadingProgressBar;
    private RecyclerView historyRecyclerView;
    private ImageView historyNoDataImageView;

    private CardView wordMeaningCardView;
    private TextView wordMeaningTextView;
    private ImageView wordFavoriteImageView;
    private ProgressBar wordLoadingProgressBar;
    private ListView favoriteFromListView;
    private ImageView wordsFavoriteNoDataImageView;
    private FlowLayout wordsFavoriteFlowLayout;
    private RelativeLayout wordsFavoriteRelativeLayout;
    private RelativeLayout favoriteFromRelativeLayout;
    private ImageView settingImageView;

    private BookHistoryAdapter bookHistoryAdapter;
    private FavoriteFromAdapter favoriteFromAdapter;
    /**
     * Each history query on the worker thread replaces this list instead of changing it in place.
     * Message 1 then gives the new list to the adapter.
     */
    ArrayList<BookHistory> bookHistoryList = new ArrayList<BookHistory>();

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.me_gallery, container, false);
            initUI();
        }else{
            // On a reused view, history and favorite words are reloaded so that changes made
            // elsewhere appear when the tab is shown again.
            startListViewThread();
            initFavoriteWords();
        }
        // Logged every time the view is handed out, whether it was just inflated or reused.
        CommonApi.sendAccessLog("1_3_0_0_0", getContext());
        return contentView;
    }

    private void initUI() {
        findView();

        historyRecyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // set horizontal recycler view
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        // The adapter starts with the empty initial list. Message 1 swaps in the queried one.
        bookHistoryAdapter = new BookHistoryAdapter(bookHistoryList, getContext());
        historyRecyclerView.setAdapter(bookHistoryAdapter);
        historyRecyclerView.setLayoutManager(layoutManager);

        // Loading starts only after bookHistoryAdapter exists, because handling message 1 writes
        // to it.
        startListViewThread();
        initFavoriteWords();
        initClickListener();
    }

    private void findView(){
        mainRelativeLayout = contentView.findViewById(R.id.main_relativeLayout);
        bookLoadingProgressBar = contentView.findViewById(R.id.book_loading_progressBar);
        historyRecyclerView = contentView.findViewById(R.id.history_recyclerView);
        historyNoDataImageView = contentView.findViewById(R.id.history_no_data_imageView);
        wordMeaningCardView = contentView.findViewById(R.id.word_meaning_cardView);
        wordMeaningTextView = contentView.findViewById(R.id.word_meaning_textView);
        wordFavoriteImageView = contentView.findViewById(R.id.word_favorite_imageView);
        wordLoadingProgressBar = contentView.findViewById(R.id.word_loading_progressBar);
        favoriteFromListView = contentView.findViewById(R.id.favorite_from_listView);
        wordsFavoriteNoDataImageView = contentView.findViewById(R.id.words_favorite_no_data_imageView);
        wordsFavoriteFlowLayout = contentView.findViewById(R.id.words_favorite_flow_layout);
        wordsFavoriteRelativeLayout = contentView.findViewById(R.id.words_favorite_relativeLayout);
        favoriteFromRelativeLayout = contentView.findViewById(R.id.favorite_from_relativeLayout);
        settingImageView = contentView.findViewById(R.id.setting_imageView);
    }

    private void initClickListener(){
        mainRelativeLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Any press or drag on the main layout hides the word card. Returning false leaves
                // the event unconsumed, so the normal touch handling still runs.
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        dismissAllPopup();
                        break;
                    case MotionEvent.ACTION_UP:
                        break;
                }
                return false;
            }
        });

        settingImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonApi.sendAccessLog("6_0_0_0_0", getContext());
                Intent intent = new Intent(getContext(), AppSettingActivity.class);
                startActivity(intent);
            }
        });
    }

    private void dismissAllPopup(){
        // Only the meaning card is hidden. The source list that showWordMeaning makes visible
        // keeps its state.
        wordMeaningCardView.setVisibility(View.GONE);
    }

    private void initFavoriteWords(){
        // Cleared first, so repeated calls from onCreateView do not add the same chips twice.
        wordsFavoriteFlowLayout.removeAllViews();

        WordsFavoriteDAOImpl dao = new WordsFavoriteDAOImpl(getContext());

        List<WordsFavorite> wordsFavoriteList = dao.queryAll();
        for (WordsFavorite wordsFavorite : wordsFavoriteList) {
            TextView tv = new TextView(getContext());
            // Sizes are given in dp and converted to pixels: 30 dp tall, 5 dp vertical and 10 dp
            // horizontal padding. setTextSize(12) is read as sp.
            tv.setHeight(CommonUtils.dip2px (getContext(), 30));
            int paddingForTopAndBottom = CommonUtils.dip2px(getContext(), 5);
            int paddingForLeftAndRight = CommonUtils.dip2px(getContext(), 10);
            tv.setPadding(paddingForLeftAndRight, paddingForTopAndBottom, paddingForLeftAndRight, paddingForTopAndBottom);
            tv.setGravity(Gravity.CENTER_VERTICAL );
            tv.setTextSize(12);
            tv.setTextColor(getResources().getColor(R.color.white));
            tv.setBackgroundResource(R.drawable.flowlayout_bg_corners_gradient);
            // String concatenation turns a null word into the text "null" instead of throwing.
            tv.setText(""+wordsFavorite.getWord());
            wordsFavoriteFlowLayout.addView(tv);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The chip's displayed text is the lookup key that showWordMeaning queries
                    // with.
                    showWordMeaning((TextView)v);
                    CommonApi.sendAccessLog("7_0_0_0_0", getContext());
                }
            });
        }

        // The empty-state image shows only when no favorite words exist.
        if(wordsFavoriteList.size() > 0){
            wordsFavoriteNoDataImageView.setVisibility(View.GONE);
        }else{
            wordsFavoriteNoDataImageView.setVisibility(View.VISIBLE);
        }

    }

    private void startListViewThread(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                BookHistoryDAOImpl bookHistoryDao = new BookHistoryDAOImpl(getContext());
                // The query runs off the main thread. The result reaches the views only through
                // mHandler's message 1, not by touching them here.
                bookHistoryList = bookHistoryDao.queryTopTen();

                Message msg = mHandler.obtainMessage();
                msg.what = 1;
                mHandler.sendMessage(msg);
            }
        }).start();
    }

    private void showWordMeaning(TextView wordTextView){
        wordLoadingProgressBar.setVisibility(View.VISIBLE);
        wordFavoriteImageView.setVisibility(View.GONE);
        wordMeaningTextView.setText(R.string.label_searching);

        WordsFavoriteDAOImpl wordsFavoriteDao = new WordsFavoriteDAOImpl(getContext());
        List<WordsFavorite> wordsFavoriteList = wordsFavoriteDao.query(wordTextView.getText().toString());

        float yPositionForCard = wordsFavoriteRelativeLayout.getY();
        // Fixed pixel offsets: x is 250, and y is 350 above the favorites section's top. For
        // example, a section at y 900 puts the card at y 550.
        wordMeaningCardView.setX(250);
        wordMeaningCardView.setY(yPositionForCard - 350);

        wordMeaningCardView.setVisibility(View.VISIBLE);
        // Only the first matching row's meaning is shown. With no match, a not-found label appears
        // instead.
        if(wordsFavoriteList.size() > 0){
            wordMeaningTextView.setText(wordsFavoriteList.get(0).getMeaning());
        }else{
            wordMeaningTextView.setText(R.string.label_word_not_found);
        }
        wordLoadingProgressBar.setVisibility(View.GONE);
        // The active favorite icon is set whether or not the word was found.
        wordFavoriteImageView.setImageResource(R.drawable.ic_favorite_active);
        wordFavoriteImageView.setVisibility(View.VISIBLE);

        //set word source book
        favoriteFromAdapter = new FavoriteFromAdapter(getContext(), wordsFavoriteList);
        favoriteFromListView.setAdapter(favoriteFromAdapter);
        favoriteFromRelativeLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Created without a Looper argument, so it handles messages on the thread that built the
     * fragment; MainActivity.initData builds it on the main thread. what 1 means the history list
     * is ready. what 2 means the cover for row arg1 is ready.
     */
    final Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 1:
                    // Cover checks start before the adapter receives the new list. Each one that
                    // finds or downloads its file later posts message 2 for its row.
                    cacheBookCoverList();
                    bookHistoryAdapter.bookHistoryList = bookHistoryList;
                    bookHistoryAdapter.notifyDataSetChanged();
                    bookLoadingProgressBar.setVisibility(View.GONE);
                    if(bookHistoryList.size() > 0){
                        historyNoDataImageView.setVisibility(View.GONE);
                    }else{
                        historyNoDataImageView.setVisibility(View.VISIBLE);
                    }
                    break;
                case 2:
                    // arg1 is the row index captured when the cover check began, so only that row
                    // is redrawn.
                    bookHistoryAdapter.notifyItemChanged(msg.arg1);
                    break;
            }
        }
    };

    private void cacheBookCoverList() {
        for(int i = 0; i < bookHistoryList.size(); i++){
            BookHistory bookHistory = bookHistoryList.get(i);
            cacheBookCover(bookHistory, i);
        }
    }

    /**
     * @param itemIndex refresh item after downloading
     */
    public void cacheBookCover(BookHistory bookHistory, int itemIndex){
        // These paths are read on the calling thread before the worker starts, and the worker uses
        // these local copies.
        String cachedFilePath = bookHistory.getCoverCachePath();
        String cacheFolderPath = bookHistory.getCoverCacheFolderPath();
        String fileName = bookHistory.getCoverFileName();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The cover URL is resolved even when a cached file already exists.
                String ossUrl = BooksApi.getOssUrl(getContext(), bookHistory.getCoverUrl());

                System.out.println("**** cacheBookCover **** : " + cachedFilePath);
                File file = new File(cachedFilePath);
                // An existing cache file is not downloaded again, but its row is still refreshed
                // so it can show the cover.
                if (file.exists()) {
                    System.out.println("cached cover file exist: " + file.getPath());
                    Message msg = mHandler.obtainMessage();
                    msg.what = 2;
                    msg.arg1 = itemIndex;
                    mHandler.sendMessage(msg);
                }else{
                    // Downloads into the cache folder under fileName, and the success callback
                    // then moves the file to cachedFilePath. On failure the code only logs and
                    // sends no message, so the row stays as it was.
                    DownloadUtil.get().download(ossUrl, cacheFolderPath, fileName, new DownloadUtil.OnDownloadListener() {
                        @Override
                        public void onDownloadSuccess(File file) {
                            // The rename comes before the refresh message, so the row reloads from
                            // the final cache path.
                            FileUtil.renameFile(file.getPath(), cachedFilePath);
                            System.out.println("cached file: " + cachedFilePath);
                            Message msg = mHandler.obtainMessage();
                            msg.what = 2;
                            msg.arg1 = itemIndex; // hold the index for recycleView
                            mHandler.sendMessage(msg);
                        }

                        @Override
                        public void onDownloading(int progress) {
                            System.out.println("startSilentDownload " + fileName + " progress: " + progress);
                        }

                        @Override
                        public void onDownloadFailed(Exception e) {
                            System.out.println("startSilentDownload " + fileName + " onDownloadFailed.");
                            e.printStackTrace();
                        }
                    });
                }
            }
        }).start();
    }
}
