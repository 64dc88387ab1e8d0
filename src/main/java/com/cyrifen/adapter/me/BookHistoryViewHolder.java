/*
 * Looks up the four views of a reading-history grid cell once, when the holder is created, so each
 * bind can set the cover, progress text, loading overlay and click target without searching the
 * layout again.
 */
package com.cyrifen.adapter.me;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyrifen.R;

public class BookHistoryViewHolder extends RecyclerView.ViewHolder {

    public ImageView coverImageView;
    /**
     * Click target of the cell; the adapter also stores the bound history entry in its tag.
     */
    public RelativeLayout gridItemRelativeLayout;
    public TextView readProgressTextView;
    public RelativeLayout loadingRelativeLayout;

    public BookHistoryViewHolder(View itemView) {
        super(itemView);
        coverImageView = itemView.findViewById(R.id.cover_imageView);
        readProgressTextView = itemView.findViewById(R.id.read_progress_textView);
        loadingRelativeLayout = itemView.findViewById(R.id.loading_relativeLayout);
        gridItemRelativeLayout = itemView.findViewById(R.id.grid_item_relativeLayout);
    }
}
