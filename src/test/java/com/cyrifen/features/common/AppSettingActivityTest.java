/*
 * Robolectric tests that drive the settings screen through the real UI. Each test starts the app,
 * goes from the second bottom-bar tab to the gear icon, and builds AppSettingActivity from the
 * intent that tap started. The tests check the info rows and cache clearing, then the language
 * dialog and the restart it triggers, then how language codes map to the strings a wrapped context
 * returns. The MultiLanguageUtil singleton holds the chosen language, so a choice made in one step
 * is visible in the next step and after the restart.
 */
package com.cyrifen.features.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cyrifen.AppTestSupport;
import com.cyrifen.R;
import com.cyrifen.features.common.language.MultiLanguageUtil;
import com.cyrifen.features.home.MainActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppSettingActivityTest {

    /** Settings screen: the gear opens settings with language, version and cache size; clearing empties the cache. */
    @Test
    public void settingsShowInfoAndClearCacheRefreshesSize() throws Exception {
        MainActivity main = AppTestSupport.startApp().get();
        // A 3000-byte file in a subfolder of the cache makes the size label non-zero, and checks
        // that clearing also removes nested folders.
        File cached = new File(main.getCacheDir(), "voices/voice_test.wav");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[3000]);
        AppSettingActivity settings = openSettings(main);

        assertFalse(settings.getWindow().hasFeature(Window.FEATURE_SWIPE_TO_DISMISS)); // a swipe does not close it
        assertEquals("Follow system", text(settings, R.id.current_language_textView));
        assertEquals("1.0", text(settings, R.id.current_version_textView));
        String before = text(settings, R.id.clear_cache_textView);
        // The label itself is the failure message, so a wrong size shows in the test report.
        assertTrue(before, before.startsWith("Clear cache (") && !before.endsWith("(0B)"));

        settings.findViewById(R.id.clear_cache_layout).performClick();
        assertEquals("Clear cache (0B)", text(settings, R.id.clear_cache_textView));
        // Zero entries means the voices folder went too, not just the file in it.
        assertEquals(0, main.getCacheDir().listFiles().length);
        assertEquals("Cleared successfully", ShadowToast.getTextOfLatestToast());
    }

    /** Language: the dialog checks the current language; a choice is stored and the app restarts in it. */
    @Test
    public void languageChoiceIsStoredAndAppRestartsInIt() {
        AppSettingActivity settings = openSettings(AppTestSupport.startApp().get());
        settings.findViewById(R.id.language_setting_layout).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(R.id.follow_system_radioButton,
                ((RadioGroup) dialog.findViewById(R.id.language_setting_radioGroup)).getCheckedRadioButtonId());

        dialog.findViewById(R.id.simplified_chinese_radioButton).performClick();
        // Simplified Chinese is stored as type 2; the same code maps to "书籍" in the code-mapping
        // test.
        assertEquals(2, MultiLanguageUtil.getInstance().getLanguageType());
        assertFalse(dialog.isShowing());
        assertEquals("Changed successfully", ShadowToast.getTextOfLatestToast());
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // Masking with the flag checks that CLEAR_TOP is set, whatever other flags the intent
        // carries.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Building MainActivity from the captured intent stands for the restart, so the new screen
        // reads the language stored above.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        AppTestSupport.settle();
        ViewGroup booksTab = (ViewGroup) ((ViewGroup) restarted.findViewById(R.id.bbl)).getChildAt(0);
        // The tab's second child is read as its label, which is now the Chinese title of the Books
        // tab.
        assertEquals("书籍", ((TextView) booksTab.getChildAt(1)).getText().toString());
        AppSettingActivity chineseSettings = openSettings(restarted);
        assertEquals("简体中文", text(chineseSettings, R.id.current_language_textView));
        chineseSettings.findViewById(R.id.language_setting_layout).performClick();
        assertEquals(R.id.simplified_chinese_radioButton, ((RadioGroup) ShadowAlertDialog.getLatestAlertDialog()
                .findViewById(R.id.language_setting_radioGroup)).getCheckedRadioButtonId());
    }

    /** Rule: codes 1 and 3 give English and traditional Chinese, 0 keeps the system's (here Chinese). */
    @Test
    @Config(qualifiers = "zh-rCN")
    public void languageCodesMapToLocales() {
        Context app = RuntimeEnvironment.getApplication();
        // The array is indexed by language code, so expected[code] picks the string: code 3 gives
        // "書籍", code 0 gives "书籍" from the zh-rCN system locale.
        String[] expected = {"书籍", "Books", "书籍", "書籍"};
        // Code 0 comes after English, so it shows that "follow system" falls back to the system
        // locale rather than keeping the last language set.
        for (int code : new int[]{1, 3, 0}) {
            MultiLanguageUtil.getInstance().updateLanguage(code);
            assertEquals("code " + code, expected[code],
                    MultiLanguageUtil.attachBaseContext(app).getString(R.string.label_books));
        }
    }

    /**
     * Taps the second bottom-bar tab, then the gear icon it shows, and turns the started intent
     * into a set-up settings activity; it fails early if the gear opened anything else.
     */
    private static AppSettingActivity openSettings(MainActivity main) {
        ((ViewGroup) main.findViewById(R.id.bbl)).getChildAt(1).performClick();
        AppTestSupport.settle(3);
        main.findViewById(R.id.setting_imageView).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AppSettingActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AppSettingActivity.class, intent).setup().get();
    }

    /**
     * Reads a TextView's text as a plain String for assertEquals.
     */
    private static String text(AppSettingActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
