/*
 * Binds reading-history entries to grid cells. Each cell shows a rounded cover from the locally
 * cached file, or a loading overlay when no file exists, plus a progress label built from the
 * stored chapter's order index and the entry's total chapter count. Tapping a cell looks up the
 * book by id, sends an access log and opens ChapterDetailActivity with the book, the history entry
 * and the chapter id. The constructor keeps the caller's list itself, so later changes to that
 * list appear only after the adapter is notified.
 */
package com.cyrifen.adapter.me;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrifen.R;
import com.cyrifen.api.CommonApi;
import com.cyrifen.database.BookChapterDAOImpl;
import com.cyrifen.database.BookDAOImpl;
import com.cyrifen.features.book.ChapterDetailActivity;
import com.cyrifen.model.Book;
import com.cyrifen.model.BookChapter;
import com.cyrifen.model.BookHistory;
import com.cyrifen.widget.GlideRoundedCornersTransform;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.util.ArrayList;

public class BookHistoryAdapter extends RecyclerView.Adapter<BookHistoryViewHolder> {

    /**
     * Backing list; onBindViewHolder and getItemCount index into it directly, so its order is the
     * display order.
     */
    public ArrayList<BookHistory> bookHistoryList;
    public Context mContext;

    public BookHistoryAdapter(ArrayList<BookHistory> data, Context context) {
        bookHistoryList = data;
        mContext = context;
    }

    @NonNull
    @Override
    public BookHistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.book_history_grid_item,
                parent, false);
        return new BookHistoryViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(BookHistoryViewHolder holder, int position) {
        final BookHistory bookHistory = bookHistoryList.get(position);
        // The tag carries the bound entry to the click listener, which reads it back from the view
        // rather than from a position.
        holder.gridItemRelativeLayout.setTag(bookHistory);

        File coverFile = new File(bookHistory.getCoverCachePath());
        // When no cached cover file exists, a recycled holder drops the previous row's cover and
        // shows the loading overlay until the cover is cached and the item is bound again.
        if (coverFile.exists()) {
            // The same radius is applied to all four corners through a transform on the bitmap
            // request.
            float roundRadius = 5;
            GlideRoundedCornersTransform transform = new
                    GlideRoundedCornersTransform(roundRadius, GlideRoundedCornersTransform.CornerType.ALL);
            RequestOptions options = new RequestOptions().transform(transform);
            Glide.with(mContext).asBitmap().load(bookHistory.getCoverCachePath()).apply(options).
                    into(holder.coverImageView);
            // hide indicator progressbar when cover is cached in local disk
            holder.loadingRelativeLayout.setVisibility(View.GONE);
        } else {
            // Clearing cancels any pending load into this recycled view, so a slower request for
            // an earlier row cannot later paint over it.
            Glide.with(mContext).clear(holder.coverImageView);
            holder.loadingRelativeLayout.setVisibility(View.VISIBLE);
        }

        // A DAO is built and queried on every bind; the history's chapter id must match an
        // existing chapter row, because its order index is read without a check.
        BookChapterDAOImpl bookChapterDAO = new BookChapterDAOImpl(mContext);
        BookChapter bookChapter = bookChapterDAO.queryById(bookHistory.getChapterId());
        // For example, order index 3 with 12 total chapters gives the prefix string, then "3/12",
        // then the suffix string.
        String readProgressText = mContext.getString(R.string.label_chapter_prefix) + bookChapter.
                getOrderIndex() + "/" + bookHistory.getTotalChapters()
                + mContext.getString(R.string.label_chapter_suffix);
        holder.readProgressTextView.setText(readProgressText);

        holder.gridItemRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BookHistory bookHistory_ = (BookHistory) v.getTag();
                if (bookHistory_ == null) {
                    return;
                }
                BookDAOImpl bookDAO = new BookDAOImpl(mContext);
                // The book id and chapter id come from the entry captured at bind time, which is
                // the same object set as the tag.
                Book book = bookDAO.queryById(bookHistory.getBookId());
                if (book == null) {
                    return;
                }
                // The book id is appended to a fixed prefix, so book 42 sends "5_0_0_0_42"; the
                // log is sent before the activity starts.
                CommonApi.sendAccessLog("5_0_0_0_" + book.getId(), mContext);
                Intent intent = new Intent(mContext, ChapterDetailActivity.class);
                // Book and BookHistory are passed as intent extras, so both types must be
                // Serializable or Parcelable.
                intent.putExtra("book", book);
                intent.putExtra("bookHistory", bookHistory_);
                intent.putExtra("chapterId", bookHistory.getChapterId());
                mContext.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return bookHistoryList.size();
    }

}
