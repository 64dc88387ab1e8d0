package com.cyrifen.features.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.cyrifen.AppTestSupport;
import com.cyrifen.R;
import com.cyrifen.features.book.BookFragment;
import com.cyrifen.features.me.MeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

    private static Fragment currentFragment(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fl_content);
    }
}
