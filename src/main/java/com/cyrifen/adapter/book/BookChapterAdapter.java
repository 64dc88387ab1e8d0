/*
 * Shows a book's chapters as grid cells and turns a tap on a cell into a broadcast to the
 * chapter-detail reader. getView reuses cells through a ViewHolder kept as the cell's tag, puts a
 * HolderAndBook for the cell's chapter and position on the cell layout, then colours and fills the
 * cell. Callers set currentChapterId to choose which chapter gets the active background, and the
 * melody animation follows BookPlayer.isThePlayingChapter. The click listener reads the layout's
 * tag at click time, so a recycled cell acts for the chapter it shows now.
 */
package com.cyrifen.adapter.book;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrifen.R;
import com.cyrifen.features.player.BookPlayer;
import com.cyrifen.model.BookChapter;
import com.cyrifen.utils.CommonUtils;

import java.util.ArrayList;

import pl.droidsonroids.gif.GifImageView;

public class BookChapterAdapter extends BaseAdapter{

    private Context mContext;
    /**
     * Read on every bind and click, so it must hold each position the grid asks for.
     */
    public ArrayList<BookChapter> bookChapterList;
    /**
     * Id of the chapter drawn with the active background; each bind compares it with
     * BookChapter.getId.
     */
    public int currentChapterId;

    public BookChapterAdapter(Context context, ArrayList<BookChapter> bookChapterList) {
        this.mContext = context;
        this.bookChapterList = bookChapterList;
    }

    @Override
    public int getCount() {
        return bookChapterList.size();
    }

    @Override
    public Object getItem(int position) {
        return bookChapterList.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        // A new cell inflates the layout, caches its views in a ViewHolder stored as the cell's
        // tag and gets its click listener; a recycled cell just takes its holder back from the
        // tag.
        if (convertView == null) {
            holder = new ViewHolder();

            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.book_chapter_grid_item, null);

            holder.titleTextView = convertView.findViewById(R.id.title_textView);
            holder.orderIndexTextView = convertView.findViewById(R.id.order_index_textView);
            holder.gridItemRelativeLayout = convertView.findViewById(R.id.grid_item_relativeLayout);
            holder.melodyGifImageView = convertView.findViewById(R.id.melody_gifImageView);

            convertView.setTag(holder);

            setClickListener(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();

        }

        // The tag is set before the data so that a click on this cell reads this position's
        // chapter.
        setHolderTags(holder, position);
        setDataInner(holder, position);
        setClickListener(holder);
        return convertView;
    }

    /**
     * Wraps the holder, chapter and position in a fresh HolderAndBook and tags the layout with it;
     * the position later becomes the 1-based chapter number in the broadcast.
     */
    private void setHolderTags(ViewHolder holder, int position)
    {
        BookChapter bookChapter = bookChapterList.get(position);

        HolderAndBook holderAndBook = new HolderAndBook(holder, bookChapter);
        holderAndBook.setPosition(position);

        holder.gridItemRelativeLayout.setTag(holderAndBook);
    }

    private void setClickListener(final ViewHolder holder) {

        holder.gridItemRelativeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                HolderAndBook holderAndBook = (HolderAndBook) v.getTag();

                // A chapter with status 2 only gets the no-content toast, and no broadcast is
                // sent.
                if(holderAndBook.getBookChapter().getStatus() == 2){
                    CommonUtils.toastShow(mContext, Gravity.CENTER, mContext.getResources().getString(R.string.label_no_content));
                    return;
                }

                // Builds prefix, position + 1, "/", chapter count, then suffix; e.g. the first of
                // 12 chapters gives the prefix, "1/12" and the suffix.
                String chapterText = mContext.getString(R.string.label_chapter_prefix);
                chapterText += holderAndBook.getPosition() + 1;
                chapterText += "/";
                chapterText += bookChapterList.size();
                chapterText += mContext.getString(R.string.label_chapter_suffix);

                // The receiver of this action gets the label, the chapter id, the 1-based index
                // and targetAction chapterChange.
                Intent intent = new Intent("com.cyrifen.reader_chapter_detail");
                intent.putExtra("chapterText", chapterText);
                intent.putExtra("chapterId", holderAndBook.getBookChapter().getId());
                intent.putExtra("chapterIndex", holderAndBook.getPosition() + 1);
                intent.putExtra("targetAction", "chapterChange");
                mContext.sendBroadcast(intent);

            }
        });

    }

    private void setDataInner(final ViewHolder holder, int position) {
        BookChapter bookChapter = bookChapterList.get(position);

        // Status 2 chapters draw title and number in the inactive colour and all others in white;
        // both branches set the colour, so a recycled cell loses the previous chapter's colour.
        if(bookChapter.getStatus() == 2){
            holder.titleTextView.setTextColor(mContext.getResources().getColor(R.color.inactive_black));
            holder.orderIndexTextView.setTextColor(mContext.getResources().getColor(R.color.inactive_black));
        }else{
            holder.titleTextView.setTextColor(mContext.getResources().getColor(R.color.white));
            holder.orderIndexTextView.setTextColor(mContext.getResources().getColor(R.color.white));
        }

        holder.titleTextView.setText(bookChapter.getTitle());
        holder.orderIndexTextView.setText(String.valueOf(bookChapter.getOrderIndex()));


        // Only the chapter matching currentChapterId gets the gradient; every other chapter clears
        // its background, which resets a recycled cell.
        if(bookChapter.getId() == currentChapterId){
            holder.gridItemRelativeLayout.setBackgroundResource(R.drawable.no_corners_gradient_active);
        }else{
            holder.gridItemRelativeLayout.setBackground(null);
        }

        if (BookPlayer.isThePlayingChapter(bookChapter.getId())) {
            holder.melodyGifImageView.setVisibility(View.VISIBLE);
        } else {
            holder.melodyGifImageView.setVisibility(View.GONE);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Holds a cell's views so a recycled cell doesn't look them up again.
     */
    public static class ViewHolder {
        public TextView titleTextView;
        public TextView orderIndexTextView;
        public RelativeLayout gridItemRelativeLayout;
        public GifImageView melodyGifImageView;
    }

    /**
     * Per-bind tag object linking a cell's holder to the chapter and position it shows.
     */
    private class HolderAndBook {
        private ViewHolder holder;
        private BookChapter bookChapter;
        private int position;

        public HolderAndBook(ViewHolder holder, BookChapter bookChapter) {
            this.holder = holder;
            this.bookChapter = bookChapter;
        }

        public ViewHolder getHolder() {
            return holder;
        }

        public void setHolder(ViewHolder holder) {
            this.holder = holder;
        }

        public BookChapter getBookChapter() {
            return bookChapter;
        }

        public void setBookChapter(BookChapter bookChapter) {
            this.bookChapter = bookChapter;
        }

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }
    }
}
