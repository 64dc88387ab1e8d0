/*
 * Supplies favorite entries to a grid, showing each entry's book title. getView reuses a recycled
 * cell through the ViewHolder kept in the view's tag, then tags the cell's inner layout with a
 * HolderAndBook that records the current position. The click listener reads only that tag and
 * broadcasts a chapter-change intent whose chapter number and label come from the position plus
 * one and the list size.
 */
package com.cyrifen.adapter.me;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrifen.R;
import com.cyrifen.model.WordsFavorite;

import java.util.List;

public class FavoriteFromAdapter extends BaseAdapter {

    public List<WordsFavorite> wordsFavoriteList;
    private Context mContext;

    public FavoriteFromAdapter(Context context, List<WordsFavorite> data) {
        mContext = context;
        wordsFavoriteList = data;
    }

    @Override
    public int getCount() {
        return wordsFavoriteList.size();
    }

    @Override
    public Object getItem(int position) {
        return wordsFavoriteList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not follow an entry when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            // Inflated without a parent, so the layout_ attributes on the item's root element are
            // not applied.
            view = LayoutInflater.from(mContext).inflate(R.layout.words_favorite_grid_item, null);
            holder.titleTextView = view.findViewById(R.id.title_textView);
            holder.gridItemRelativeLayout = view.findViewById(R.id.grid_item_relativeLayout);
            // The outer view's tag holds the ViewHolder for reuse, while the inner layout's tag
            // holds the HolderAndBook read by clicks.
            view.setTag(holder);
            setClickListener(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Tags are reset on every call, recycled views included, so a click always reads the
        // position the cell now shows.
        setHolderTags(holder, position);
        setDataInner(holder, position);
        // A view keeps one click listener, so this replaces the one set at creation; the listener
        // reads its state only from the tag.
        setClickListener(holder);
        return view;
    }

    private void setHolderTags(ViewHolder holder, int position) {
        WordsFavorite wordsFavorite = wordsFavoriteList.get(position);
        FavoriteFromAdapter.HolderAndBook tag = new FavoriteFromAdapter.HolderAndBook(holder, wordsFavorite);
        tag.setPosition(position);
        holder.gridItemRelativeLayout.setTag(tag);
    }

    private void setClickListener(ViewHolder holder) {
        holder.gridItemRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FavoriteFromAdapter.HolderAndBook tag = (FavoriteFromAdapter.HolderAndBook) view.getTag();

                // Chapters are numbered from one: position 2 in a list of 5 gives the prefix, then
                // "3/5", then the suffix, and the chapterId extra is 3.
                String chapterText = mContext.getString(R.string.label_chapter_prefix) + (tag.getPosition() + 1)
                        + "/" + wordsFavoriteList.size() + mContext.getString(R.string.label_chapter_suffix);
                // Sent as a broadcast with a fixed action; any receiver registered for that action
                // gets the label, the chapter number and targetAction "chapterChange".
                Intent intent = new Intent("com.cyrifen.reader_chapter_detail");
                intent.putExtra("chapterText", chapterText);
                intent.putExtra("chapterId", (tag.getPosition() + 1));
                intent.putExtra("targetAction", "chapterChange");

                mContext.sendBroadcast(intent);
            }
        });
    }

    private void setDataInner(ViewHolder holder, int position) {
        WordsFavorite wordsFavorite = wordsFavoriteList.get(position);
        holder.titleTextView.setText(wordsFavorite.getBookTitle());
    }

    public static class ViewHolder {
        public TextView titleTextView;
        public RelativeLayout gridItemRelativeLayout;
    }

    /**
     * Tag object for a cell; the position is set after construction, and the click listener uses
     * only getPosition.
     */
    private class HolderAndBook {
        private ViewHolder holder;
        private int position;
        private WordsFavorite wordsFavorite;

        public HolderAndBook(ViewHolder holder, WordsFavorite wordsFavorite) {
            this.holder = holder;
            this.wordsFavorite = wordsFavorite;
        }

        public ViewHolder getHolder() {
            return holder;
        }

        public void setHolder(ViewHolder holder) {
            this.holder = holder;
        }

        public WordsFavorite getWordsFavorite() {
            return wordsFavorite;
        }

        public void setWordsFavorite(WordsFavorite wordsFavorite) {
            this.wordsFavorite = wordsFavorite;
        }

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }
    }
}
