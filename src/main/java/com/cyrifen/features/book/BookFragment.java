package com.cyrifen.features.book;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.cyrifen.BaseFragment;
import com.cyrifen.R;
import com.cyrifen.adapter.book.BookGalleryGridAdapter;
import com.cyrifen.api.BooksApi;
import com.cyrifen.api.CommonApi;
import com.cyrifen.database.BookDAOImpl;
import com.cyrifen.model.Book;
import com.cyrifen.utils.DownloadUtil;
import com.cyrifen.utils.FileUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * "Books" tab: a grid of books loaded from the server, stored locally, with cached covers.
 */
public class BookFragment extends BaseFragment {

    /**
     * Kept across onDestroyView like MeFragment's, so coming back to the tab shows the loaded
     * grid without loading it again.
     */
    private View contentView = null;
    private GridView bookGridView;
    private ProgressBar bookLoadingProgressBar;
    private BookGalleryGridAdapter bookGalleryGridAdapter;
    ArrayList<Book> bookList = new ArrayList<Book>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.book_gallery, container, false);
            initUI();
        }
        return contentView;
    }

    private void initUI() {
        bookGridView = contentView.findViewById(R.id.book_gridView);
        bookLoadingProgressBar = contentView.findViewById(R.id.book_loading_progressBar);
        bookGalleryGridAdapter = new BookGalleryGridAdapter(getContext(), bookList);
        bookGridView.setAdapter(bookGalleryGridAdapter);

        bookGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Book book = bookGalleryGridAdapter.bookList.get(position);
                CommonApi.sendAccessLog("1_1_0_0_" + book.getId(), getContext());
                Intent intent = new Intent(getContext(), ChapterDetailActivity.class);
                intent.putExtra("book", book);
                startActivity(intent);
            }
        });

        // The adapter draws a cover only through updateView, so rows bound after their cover was
        // cached (first layout, scrolling) get it here.
        bookGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                for (int i = firstVisibleItem; i < firstVisibleItem + visibleItemCount && i < bookGalleryGridAdapter.bookList.size(); i++) {
                    if (new File(bookGalleryGridAdapter.bookList.get(i).getCoverCachePath()).exists()) {
                        bookGalleryGridAdapter.updateView(view.getChildAt(i - firstVisibleItem), i);
                    }
                }
            }
        });

        if (checkAndRequestPermissions(getActivity(), true)) {
            startBookListThread();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 45 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startBookListThread();
        }
    }

    /**
     * Loads the first page of books off the main thread and stores each one, so history and the
     * footer player can read books back by id; the list reaches the UI through message 1.
     */
    private void startBookListThread() {
        final Context context = getContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<Book> books = BooksApi.getBookList(context, 1);
                BookDAOImpl bookDao = new BookDAOImpl(context);
                for (Book book : books) {
                    bookDao.insertOrUpdate(book);
                }
                bookList = books;

                Message msg = mHandler.obtainMessage();
                msg.what = 1;
                mHandler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * what 1 applies the loaded book list; what 2 draws one cover once it is cached, with arg1 as
     * the book's position.
     */
    final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    bookGalleryGridAdapter.bookList = bookList;
                    bookGalleryGridAdapter.notifyDataSetChanged();
                    bookLoadingProgressBar.setVisibility(View.GONE);
                    for (int i = 0; i < bookList.size(); i++) {
                        cacheBookCover(bookList.get(i), i);
                    }
                    if (bookList.size() > 0) {
                        // MainActivity's receiver turns this into the footer player (last history first).
                        Intent intent = new Intent("com.cyrifen.reader_footer_player");
                        intent.putExtra("targetAction", "init");
                        intent.putExtra("book", bookList.get(0));
                        // The grid's context stays valid after the user has left this tab.
                        bookGridView.getContext().sendBroadcast(intent);
                    }
                    break;
                case 2:
                    bookGalleryGridAdapter.updateView(bookGridView.getChildAt(msg.arg1 - bookGridView.getFirstVisiblePosition()), msg.arg1);
                    break;
            }
        }
    };

    /**
     * Same as MeFragment.cacheBookCover: download under the cover file name, rename to the cache
     * path, then send message 2 for that position.
     */
    public void cacheBookCover(Book book, int itemIndex) {
        final Context context = bookGridView.getContext();
        String cachedFilePath = book.getCoverCachePath();
        String cacheFolderPath = book.getCoverCacheFolderPath();
        String fileName = book.getCoverFileName();
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(cachedFilePath);
                if (file.exists()) {
                    System.out.println("cached cover file exist: " + file.getPath());
                    Message msg = mHandler.obtainMessage();
                    msg.what = 2;
                    msg.arg1 = itemIndex;
                    mHandler.sendMessage(msg);
                    return;
                }
                String ossUrl = BooksApi.getOssUrl(context, book.getCoverUrl());
                DownloadUtil.get().download(ossUrl, cacheFolderPath, fileName, new DownloadUtil.OnDownloadListener() {
                    @Override
                    public void onDownloadSuccess(File file) {
                        FileUtil.renameFile(file.getPath(), cachedFilePath);
                        System.out.println("cached file: " + cachedFilePath);
                        Message msg = mHandler.obtainMessage();
                        msg.what = 2;
                        msg.arg1 = itemIndex;
                        mHandler.sendMessage(msg);
                    }

                    @Override
                    public void onDownloading(int progress) {
                        System.out.println("cacheBookCover " + fileName + " progress: " + progress);
                    }

                    @Override
                    public void onDownloadFailed(Exception e) {
                        System.out.println("cacheBookCover " + fileName + " onDownloadFailed.");
                        e.printStackTrace();
                    }
                });
            }
        }).start();
    }
}
