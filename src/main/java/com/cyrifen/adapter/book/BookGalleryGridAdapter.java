/*
 * Binds a list of books to grid cells in two steps. getView sets the title, clears any cover Glide
 * left in a recycled cell and shows a loading overlay. The caller later passes a shown cell and
 * its position to updateView, which loads that book's cover from its cache path through Glide with
 * rounded corners and hides the overlay.
 */
package com.cyrifen.adapter.book;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrifen.R;
import com.cyrifen.model.Book;
import com.cyrifen.widget.GlideRoundedCornersTransform;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

public class BookGalleryGridAdapter extends BaseAdapter{

    private Context mContext;
    /**
     * Read on every bind and in updateView, so it must hold each position the grid shows.
     */
    public ArrayList<Book> bookList;

    public BookGalleryGridAdapter(Context context, ArrayList<Book> bookList) {
        this.mContext = context;
        this.bookList = bookList;
    }

    @Override
    public int getCount() {
        return bookList.size();
    }

    @Override
    public Object getItem(int position) {
        return bookList.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        // A new cell inflates the layout and keeps its views in a ViewHolder stored as the cell's
        // tag, which updateView reads back later.
        if (convertView == null) {
            holder = new ViewHolder();

            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.book_gallery_grid_item, null);

            holder.title = convertView.findViewById(R.id.title_textView);
            holder.coverImageView = convertView.findViewById(R.id.cover_imageView);
            holder.loadingRelativeLayout = convertView.findViewById(R.id.loading_relativeLayout);
            convertView.setTag(holder);

            setClickListener(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();

        }

        setHolderTags(holder, position);
        setDataInner(holder, position);
        return convertView;
    }

    private void setHolderTags(ViewHolder holder, int position)
    {
        Book book = bookList.get(position);

        HolderAndBook holderAndBook = new HolderAndBook(holder, book);
        holderAndBook.setPosition(position);
    }

    private void setClickListener(final ViewHolder holder) {

    }

    /**
     * Sets only the title and resets the cover; the cover itself is left to updateView.
     */
    private void setDataInner(final ViewHolder holder, int position) {
        Book book = bookList.get(position);


        holder.title.setText(book.getTitle());
        // A recycled row drops the previous book's cover and shows the loading overlay until
        // updateView draws this book's cover.
        Glide.with(mContext).clear(holder.coverImageView);
        holder.loadingRelativeLayout.setVisibility(View.VISIBLE);
    }



    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Views of one cell, shared between getView and updateView through the cell's tag.
     */
    public static class ViewHolder {
        public TextView title;
        public ImageView coverImageView;
        public RelativeLayout loadingRelativeLayout;
    }

    /**
     * Draws the cover of the book at position into a cell built by getView; a null cell is
     * ignored, and the cell's tag must be its ViewHolder.
     */
    public void updateView(View listView, int position) {
        if (listView == null) {
            return;
        }

        ImageView coverImageView = listView.findViewById(R.id.cover_imageView);
        ViewHolder holder = (ViewHolder) listView.getTag();
        // The cover view is looked up again from the cell and written back into the holder before
        // the load starts.
        holder.coverImageView = coverImageView;

        Book book = bookList.get(position);

        // Rounds all four corners with radius 5, applied to the decoded bitmap.
        GlideRoundedCornersTransform transform = new GlideRoundedCornersTransform(5, GlideRoundedCornersTransform.CornerType.ALL);
        RequestOptions options = new RequestOptions().transform(transform);

        System.out.println("book.getCoverCachePath(): " + book.getCoverCachePath());
        // Glide decodes the file at the book's cover cache path as a bitmap and loads it into the
        // cell asynchronously.
        Glide.with(mContext)
                .asBitmap()
                .load(book.getCoverCachePath())
                .apply(options)
                .into(holder.coverImageView);

        // The overlay is hidden right away, while Glide may still be loading the bitmap.
        holder.loadingRelativeLayout.setVisibility(View.GONE);
    }

    /**
     * Pairs a cell's holder with the book and position it shows.
     */
    private class HolderAndBook {
        private ViewHolder holder;
        private Book book;
        private int position;

        public HolderAndBook(ViewHolder holder, Book book) {
            this.holder = holder;
            this.book = book;
        }

        public ViewHolder getHolder() {
            return holder;
        }

        public void setHolder(ViewHolder holder) {
            this.holder = holder;
        }

        public Book getBook() {
            return book;
        }

        public void setBook(Book book) {
            this.book = book;
        }

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }
    }
}
