/*
 * Lists a chapter's paragraphs, as text or image rows, and draws the read-along playback
 * highlight. getView reuses rows, tags both the row layout and its word-selecting text view with a
 * HolderAndBook for the row's paragraph and position, then fills the text, image, subtitle and
 * playing state. Tapping a row, or a blank spot in its text, goes through cacheAndPlay, while
 * tapping a word broadcasts the word and its screen position. currentHolderAndBook remembers the
 * highlighted row so that cacheAndPlay and updateView can clear it when another row starts. Each
 * change is also written to the paragraphs' playing flags, so rebinding redraws the same state.
 */
package com.cyrifen.adapter.book;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrifen.R;
import com.cyrifen.api.CommonApi;
import com.cyrifen.database.BaseConfigDAOImpl;
import com.cyrifen.features.player.BookPlayer;
import com.cyrifen.model.BaseConfig;
import com.cyrifen.model.BookContent;
import com.cyrifen.utils.CommonUtils;
import com.cyrifen.utils.ImageUtils;
import com.cyrifen.widget.OnClickWordListener;
import com.cyrifen.widget.SelectWordTextView;

import java.util.ArrayList;

import org.jsoup.helper.StringUtil;

import pl.droidsonroids.gif.GifImageView;

public class BookContentAdapter extends BaseAdapter{

    private Context mContext;
    public ArrayList<BookContent> bookContentList;
    /**
     * Text size for paragraph rows: 16 unless the stored font-size config overrides it in the
     * constructor.
     */
    public int textSize = 16;

    /**
     * Row that last started playing or was last passed to updateView; null until the first of
     * these.
     */
    private HolderAndBook currentHolderAndBook;

    private BaseConfigDAOImpl baseConfigDAO = null;
    private BaseConfig fontSizeConfig;

    public BookContentAdapter(Context context, ArrayList<BookContent> bookContentList) {
        this.mContext = context;
        this.bookContentList = bookContentList;

        baseConfigDAO = new BaseConfigDAOImpl(mContext);
        fontSizeConfig = baseConfigDAO.queryBaseConfigById("book_player_content_font_size_id");
        // The stored value must be an integer string, because Integer.parseInt throws otherwise;
        // with no stored config the size stays 16.
        if(fontSizeConfig != null){
            textSize = Integer.parseInt(fontSizeConfig.getConfigValue());
        }
    }

    @Override
    public int getCount() {
        return bookContentList.size();
    }

    @Override
    public Object getItem(int position) {
        return bookContentList.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        // Listeners are attached only when a row is created; they read the tags at click time, so
        // a recycled row acts for the paragraph it shows now.
        if (convertView == null) {
            holder = new ViewHolder();

            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.book_content_grid_item, null);

            holder.contentTextView = convertView.findViewById(R.id.content_textView);
            holder.imageContentView = convertView.findViewById(R.id.image_content_imageView);
            holder.lineBottom = convertView.findViewById(R.id.lineBottom);
            holder.gridItemRelativeLayout = convertView.findViewById(R.id.grid_item_relativeLayout);

            holder.subTitleTextView = convertView.findViewById(R.id.sub_title_textView);
            holder.subTitleLayout = convertView.findViewById(R.id.sub_title_layout);

            holder.orderNumberTextView = convertView.findViewById(R.id.order_number_textView);
            holder.orderNumberRelativeLayout = convertView.findViewById(R.id.order_number_relativeLayout);

            holder.melodyGifImageView = convertView.findViewById(R.id.melody_gifImageView);

            convertView.setTag(holder);

            setClickListener(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();

        }

        setHolderTags(holder, position);
        setDataInner(holder, position);

        return convertView;
    }

    /**
     * The layout and the text view carry the same HolderAndBook: the row click reads the layout's
     * tag, while the word click and updateView read the text view's.
     */
    private void setHolderTags(ViewHolder holder, int position)
    {
        BookContent bookContent = bookContentList.get(position);

        HolderAndBook holderAndBook = new HolderAndBook(holder, bookContent);
        holderAndBook.setPosition(position);

        holder.gridItemRelativeLayout.setTag(holderAndBook);
        holder.contentTextView.setTag(holderAndBook);
    }

    private void setClickListener(final ViewHolder holder) {

        holder.gridItemRelativeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                HolderAndBook holderAndBook = (HolderAndBook) v.getTag();
                // A paragraph without a voice URL ignores taps on its row.
                if(StringUtil.isBlank(holderAndBook.getBookContent().getVoiceUrl())){
                    return;
                }
                cacheAndPlay(holderAndBook);


            }
        });

        holder.contentTextView.setOnClickWordListener(new OnClickWordListener(){

            @Override
            public void onClickWord(String word, SelectWordTextView selectWordTextView, float x, float y){

                // A blank word means the tap hit no word, so it acts like a row tap and may start
                // playback.
                if(StringUtil.isBlank(word)){
                    HolderAndBook holderAndBook = (HolderAndBook) selectWordTextView.getTag();
                    if(StringUtil.isBlank(holderAndBook.getBookContent().getVoiceUrl())){
                        return;
                    }
                    cacheAndPlay(holderAndBook);
                }else{
                    Intent intent = new Intent("com.cyrifen.reader_chapter_detail");
                    HolderAndBook holderAndBook = (HolderAndBook) selectWordTextView.getTag();
                    // x stays relative to the text view, while y is shifted by the view's
                    // on-screen top; e.g. a tap at y 30 in a view whose top is at 400 sends 430.
                    intent.putExtra("x", x);

                    int[] location = new int[2];
                    selectWordTextView.getLocationOnScreen(location);
                    int screenXInt = location[0];
                    int screenYInt = location[1];

                    System.out.println("Screen x : " + screenXInt + "  Screen y : " + screenYInt);
                    intent.putExtra("y", y + screenYInt);

                    System.out.println("selectWordTextView.getY() + y : " + (screenYInt + y));
                    intent.putExtra("word", word);
                    // The whole paragraph travels with the word, so BookContent must be storable
                    // as an Intent extra.
                    intent.putExtra("bookContent", holderAndBook.getBookContent());

                    intent.putExtra("targetAction", "wordMeaning");
                    mContext.sendBroadcast(intent);

                }
            }

        });
    }

    /**
     * Starts playback of a tapped paragraph. It records the tip config, stops on a blank voice URL
     * or on the same row while it plays, clears the old highlight, highlights this row and makes
     * it current. It then broadcasts play with the row's position and logs an access entry.
     */
    private void cacheAndPlay(HolderAndBook holderAndBook){
        finishClickToPlayTips();

        if(StringUtil.isBlank(holderAndBook.getBookContent().getVoiceUrl())){
            return;
        }

        // Tapping the paragraph that is already playing does nothing; once paused or ended it plays
        // again.
        if(isSameContent(holderAndBook) && BookPlayer.isPlaying()){
            return;
        }



        // The previous row is un-highlighted through its saved holder, while that view still shows
        // the paragraph. A view recycled for another row (another chapter) shows that row already.
        if ( (currentHolderAndBook != null) && (holderAndBook.position != currentHolderAndBook.position)) {
            if (((HolderAndBook) currentHolderAndBook.getHolder().contentTextView.getTag()).getBookContent() == currentHolderAndBook.getBookContent()) {
                currentHolderAndBook.getHolder().orderNumberTextView.setTextColor(mContext.getResources().getColor(R.color.bbl_999999));
                currentHolderAndBook.getHolder().orderNumberRelativeLayout.setBackgroundResource(R.drawable.bg_corners);
                currentHolderAndBook.getHolder().melodyGifImageView.setVisibility(View.GONE);
                // Its text goes back to the paragraph's own, without the read-along highlight.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    currentHolderAndBook.getHolder().contentTextView.setText(Html.fromHtml("　　" + currentHolderAndBook.getBookContent().getContent(), Html.FROM_HTML_MODE_COMPACT));
                }else{
                    currentHolderAndBook.getHolder().contentTextView.setText(Html.fromHtml("　　" + currentHolderAndBook.getBookContent().getContent()));
                }
            }

            // The flag is cleared even when the old view was recycled, so that paragraph redraws
            // as not playing when it scrolls back.
            currentHolderAndBook.getBookContent().setPlaying(false);

        }

        ViewHolder holder = holderAndBook.getHolder();
        BookContent bookContent = holderAndBook.getBookContent();

        holder.orderNumberTextView.setTextColor(mContext.getResources().getColor(R.color.white));
        holder.orderNumberRelativeLayout.setBackgroundResource(R.drawable.bg_corners_green);
        holder.melodyGifImageView.setVisibility(View.VISIBLE);

        // setDataInner reads this flag to redraw the highlight after the row is recycled.
        bookContent.setPlaying(true);

        currentHolderAndBook = holderAndBook;

        Intent intent = new Intent("com.cyrifen.reader_chapter_detail");
        intent.putExtra("position",holderAndBook.getPosition());
        intent.putExtra("targetAction", "play");
        mContext.sendBroadcast(intent);

        // The log key is the fixed prefix, an underscore and the paragraph id; e.g. id 42 gives
        // the prefix followed by "_42".
        CommonApi.sendAccessLog("2_4_0_0" + "_" + bookContent.getId() ,mContext);
    }

    /**
     * Stores click_content_to_play with value 1 when that config is missing; later calls find it
     * and write nothing.
     */
    private void finishClickToPlayTips(){
        BaseConfig baseConfig = baseConfigDAO.queryBaseConfigById("click_content_to_play");
        if(baseConfig == null){
            baseConfig = new BaseConfig();
            baseConfig.setConfigId("click_content_to_play");
            baseConfig.setConfigValue("1");
            baseConfigDAO.insertBaseConfig(baseConfig);
        }
    }

    /**
     * True only when a row is current and the given row has the same position and its paragraph
     * the same chapter id; e.g. position 3 of another chapter does not match.
     */
    private boolean isSameContent(HolderAndBook holderAndBook){
        if(currentHolderAndBook==null){
            return false;
        }
        if(holderAndBook.position != currentHolderAndBook.position){
            return false;
        }
        if(holderAndBook.getBookContent().getChapterId() == currentHolderAndBook.getBookContent().getChapterId()){
            return true;
        }
        return false;
    }

    private void setDataInner(final ViewHolder holder, int position) {
        BookContent bookContent = bookContentList.get(position);
        // Paragraphs without an image URL show as indented text with a lettered badge; paragraphs
        // with one hide the text and badge and show the image at the paragraph's width percentage.
        if(StringUtil.isBlank(bookContent.getOssImageUrl())){

            // The position indexes CommonUtils.LETTERS_ARRAY, so it must be smaller than that
            // array's length.
            holder.orderNumberTextView.setText(CommonUtils.LETTERS_ARRAY[position]);

            holder.contentTextView.setTextSize(textSize);
            // Adds 1 pixel and multiplies the normal line height by 1.2.
            holder.contentTextView.setLineSpacing(1.0f, 1.2f);
            String content = "";
            // Two full-width spaces go in front of the HTML so the paragraph starts indented.
            final int indent = 2;
            for(int i = 0; i < indent; i++){
                content += "　"; // full angle space
            }
            content += bookContent.getContent();
            // Html.fromHtml with a mode flag exists from API 24 (N); older devices use the
            // one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.contentTextView.setText(Html.fromHtml(content, Html.FROM_HTML_MODE_COMPACT));
            }else{
                holder.contentTextView.setText(Html.fromHtml(content));
            }

            holder.contentTextView.setVisibility(View.VISIBLE);
            holder.orderNumberRelativeLayout.setVisibility(View.VISIBLE);
            holder.imageContentView.setVisibility(View.GONE);
        }else{
            holder.contentTextView.setVisibility(View.GONE);
            holder.orderNumberRelativeLayout.setVisibility(View.GONE);
            holder.imageContentView.setVisibility(View.VISIBLE);

            ImageUtils.displayBitmap(bookContent.getOssImageUrl(), holder.imageContentView, bookContent.getImageWidthPercentage());

        }

        // Drawn from the paragraph's own playing flag, so a recycled row shows this paragraph's
        // state rather than the previous one's.
        if(bookContent.isPlaying()){
            holder.orderNumberTextView.setTextColor(mContext.getResources().getColor(R.color.white));
            holder.orderNumberRelativeLayout.setBackgroundResource(R.drawable.bg_corners_green);
            holder.melodyGifImageView.setVisibility(View.VISIBLE);
        }else{
            holder.orderNumberTextView.setTextColor(mContext.getResources().getColor(R.color.bbl_999999));
            holder.orderNumberRelativeLayout.setBackgroundResource(R.drawable.bg_corners);
            holder.melodyGifImageView.setVisibility(View.GONE);
        }

        // Only the last paragraph shows the bottom line.
        if(position == bookContentList.size() - 1){
            holder.lineBottom.setVisibility(View.VISIBLE);
        }else{
            holder.lineBottom.setVisibility(View.GONE);
        }

        // The subtitle bar appears only for a paragraph with a non-blank subtitle.
        if(StringUtil.isBlank(bookContent.getSubTitle())){
            holder.subTitleLayout.setVisibility(View.GONE);
        }else{
            holder.subTitleLayout.setVisibility(View.VISIBLE);
            holder.subTitleTextView.setText(bookContent.getSubTitle());
        }

    }

    /**
     * Takes a row view plus a paragraph carrying the playing state and possibly highlighted text;
     * a null view is ignored. The view must come from getView, because its text view's tag is read
     * as the row's HolderAndBook.
     */
    public void updateView(View listView, int position, BookContent bookContent) {
        if (listView == null) {
            return;
        }

        SelectWordTextView selectWordTextView = listView.findViewById(R.id.content_textView);
        HolderAndBook holderAndBook = (HolderAndBook) selectWordTextView.getTag();

        // setDataOuter still sees the row's earlier tag and position; the tags are rebuilt for the
        // given position only afterwards.
        setDataOuter(holderAndBook, position, bookContent);
        setHolderTags(holderAndBook.getHolder(), position);

    }

    /**
     * Copies the selected paragraph's playing flag onto the list item at position and highlights
     * the row if it plays. It then clears the previously current row when its position differs and
     * makes this row current.
     */
    private void setDataOuter(HolderAndBook holderAndBook, int position, BookContent selectedBookContent) {
        BookContent bookContent = bookContentList.get(position);
        bookContent.setPlaying(selectedBookContent.isPlaying());

        if(bookContent.isPlaying()) {
            ViewHolder holder = holderAndBook.getHolder();

            holder.orderNumberTextView.setTextColor(mContext.getResources().getColor(R.color.white));
            holder.orderNumberRelativeLayout.setBackgroundResource(R.drawable.bg_corners_green);
            holder.melodyGifImageView.setVisibility(View.VISIBLE);

            // Only a highlighted text replaces the row's text; the paragraph's own text (the model
            // passed in) is on the row already, and the highlight stays until the next one. The
            // indent goes outside the HTML, which drops it before a leading <font>.
            if (selectedBookContent != bookContent) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    holder.contentTextView.setText(TextUtils.concat("　　", Html.fromHtml(selectedBookContent.getContent(), Html.FROM_HTML_MODE_COMPACT)));
                }else{
                    holder.contentTextView.setText(TextUtils.concat("　　", Html.fromHtml(selectedBookContent.getContent())));
                }
            }
        }

        if ((currentHolderAndBook != null) && (holderAndBook.position != currentHolderAndBook.position)) {
            ViewHolder holder = currentHolderAndBook.getHolder();
            // Only while its view still shows that paragraph; a recycled view shows its new row.
            if (((HolderAndBook) holder.contentTextView.getTag()).getBookContent() == currentHolderAndBook.getBookContent()) {
                holder.orderNumberTextView.setTextColor(mContext.getResources().getColor(R.color.bbl_999999));
                holder.orderNumberRelativeLayout.setBackgroundResource(R.drawable.bg_corners);
                holder.melodyGifImageView.setVisibility(View.GONE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    holder.contentTextView.setText(Html.fromHtml("　　" + currentHolderAndBook.getBookContent().getContent(), Html.FROM_HTML_MODE_COMPACT));
                }else{
                    holder.contentTextView.setText(Html.fromHtml("　　" + currentHolderAndBook.getBookContent().getContent()));
                }
            }

            // Cleared even for a recycled view, so rebinding draws that paragraph as not playing.
            currentHolderAndBook.getBookContent().setPlaying(false);

        }

        // The row passed in becomes current even when it isn't playing, so the next change is
        // compared against it.
        currentHolderAndBook = holderAndBook;

    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Views of one row, looked up once when the row is inflated.
     */
    public static class ViewHolder {
        public SelectWordTextView contentTextView;
        public TextView orderNumberTextView;
        public RelativeLayout orderNumberRelativeLayout;
        public RelativeLayout gridItemRelativeLayout;
        public ImageView imageContentView;
        public RelativeLayout subTitleLayout;
        public TextView subTitleTextView;
        public GifImageView melodyGifImageView;
        public View lineBottom;
    }

    /**
     * Tag object linking a row's holder to the paragraph and position it shows; cacheAndPlay and
     * setDataOuter compare these by position and by paragraph identity.
     */
    private class HolderAndBook {
        private ViewHolder holder;
        private BookContent bookContent;
        private int position;

        public HolderAndBook(ViewHolder holder, BookContent bookContent) {
            this.holder = holder;
            this.bookContent = bookContent;
        }

        public ViewHolder getHolder() {
            return holder;
        }

        public void setHolder(ViewHolder holder) {
            this.holder = holder;
        }

        public BookContent getBookContent() {
            return bookContent;
        }

        public void setBookContent(BookContent bookContent) {
            this.bookContent = bookContent;
        }

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }
    }
}
