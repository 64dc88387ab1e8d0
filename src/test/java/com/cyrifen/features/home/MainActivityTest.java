package com.cyrifen.features.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.cyrifen.AppTestSupport;
import com.cyrifen.R;
import com.cyrifen.database.BookDAOImpl;
import com.cyrifen.database.BookHistoryDAOImpl;
import com.cyrifen.features.book.ChapterDetailActivity;
import com.cyrifen.features.book.BookFragment;
import com.cyrifen.features.me.MeFragment;
import com.cyrifen.model.Book;
import com.cyrifen.model.BookHistory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Job 1: the bottom bar has Books and Me, Books first; a tab tap swaps the fragment. */
    @Test
    public void startShowsBooksTabAndTabTapSwapsFragment() {
        MainActivity activity = AppTestSupport.startApp().get();
        ViewGroup bar = activity.findViewById(R.id.bbl);
        assertEquals(2, bar.getChildCount());
        assertTrue(bar.getChildAt(0).isSelected());
        assertTrue(currentFragment(activity) instanceof BookFragment);

        bar.getChildAt(1).performClick();
        AppTestSupport.settle(3);
        assertTrue(bar.getChildAt(1).isSelected());
        assertTrue(currentFragment(activity) instanceof MeFragment);
    }

    /** Job 12: the footer shows the last history's book, a tap opens it at its chapter, broadcasts switch the play icon. */
    @Test
    public void footerPlayerFollowsHistoryAndBroadcasts() {
        new BookHistoryDAOImpl(RuntimeEnvironment.getApplication()).insertOrUpdate(2, "cover_2.png", 2, 202, 2005, 1);
        MainActivity activity = AppTestSupport.startApp().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.footer_player_relativeLayout).getVisibility());

        activity.findViewById(R.id.player_bg_imageView).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChapterDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, ((Book) intent.getSerializableExtra("book")).getId());
        assertEquals(2, ((BookHistory) intent.getSerializableExtra("bookHistory")).getBookId());
        assertEquals(202, intent.getIntExtra("chapterId", 0));

        Book book = new BookDAOImpl(activity).queryById(2);
        footerBroadcast(activity, "start", book);
        assertEquals(R.drawable.ic_pause_white, playIcon(activity));
        footerBroadcast(activity, "pause", book);
        assertEquals(R.drawable.ic_play_arrow_white, playIcon(activity));
    }

    private static void footerBroadcast(MainActivity activity, String action, Book book) {
        Intent intent = new Intent("com.cyrifen.reader_footer_player");
        intent.putExtra("book", book);
        intent.putExtra("chapterId", 202);
        intent.putExtra("targetAction", action);
        activity.sendBroadcast(intent);
        AppTestSupport.settle(2);
    }

    private static int playIcon(MainActivity activity) {
        return shadowOf(((ImageView) activity.findViewById(R.id.play_arrow_imageView)).getDrawable()).getCreatedFromResId();
    }

    private static Fragment currentFragment(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fl_content);
    }
}
