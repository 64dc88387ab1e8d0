package com.cyrifen.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cyrifen.AppTestSupport;
import com.cyrifen.database.ErrorLogDAOImpl;
import com.cyrifen.database.WordsDAOImpl;
import com.cyrifen.model.DownloadItem;
import com.cyrifen.model.UserDownloadLog;
import com.cyrifen.model.UserErrorLog;
import com.cyrifen.model.Word;
import com.cyrifen.utils.HttpUtils;

import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.Dispatcher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommonApiTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /** Job 15: both forms of sendAccessLog post the access log as JSON to the log backend. */
    @Test
    public void accessLogBothFormsArePosted() throws Exception {
        CommonApi.sendAccessLog("t3_access_plain", app);
        CommonApi.sendAccessLog("t3_access_remark", "t3 remark text", app);
        JSONObject plain = awaitLog("/sendAccessLog", "t3_access_plain");
        JSONObject withRemark = awaitLog("/sendAccessLog", "t3_access_remark");

        assertEquals("t3_access_plain", plain.getString("actionKey"));
        assertFalse(plain.has("remark"));
        assertEquals("t3 remark text", withRemark.getString("remark"));
        for (JSONObject log : new JSONObject[]{plain, withRemark}) {
            assertEquals("1.0", log.getString("appVersion"));
            assertFalse(log.getString("userId").isEmpty());
        }
        assertEquals(plain.getString("userId"), withRemark.getString("userId"));
    }

    /** Job 16: a failed call is saved as an error row; sendErrorLog deletes it only on HTTP 200. */
    @Test
    public void failedCallIsSavedAndErrorLogIsDeletedOnlyWhenAccepted() throws Exception {
        ErrorLogDAOImpl dao = new ErrorLogDAOImpl(app);
        assertNull(BooksApi.getOssUrl(app, "t3_missing_job16.wav"));
        List<UserErrorLog> rows = dao.queryErrorLogList();
        assertEquals(1, rows.size());
        UserErrorLog failed = rows.get(0);
        assertTrue(failed.getErrorMsg().contains("404"));
        assertFalse(failed.getErrorFrom().isEmpty());

        UserErrorLog empty = new UserErrorLog();
        empty.setErrorMsg("");
        empty.setErrorFrom("t3_empty_job16");
        dao.insertErrorLog(empty);
        for (UserErrorLog row : dao.queryErrorLogList()) {
            if ("t3_empty_job16".equals(row.getErrorFrom())) {
                CommonApi.sendErrorLog(row, app);
            }
        }
        CommonApi.sendErrorLog(failed, app);

        JSONObject posted = awaitLog("/sendErrorLog", "t3_missing_job16.wav");
        assertEquals(failed.getErrorMsg(), posted.getString("errorMsg"));
        Dispatcher calls = HttpUtils.initOkHttpClient(app).dispatcher();
        waitFor(() -> dao.queryErrorLogList().size() == 1 && calls.runningCallsCount() == 0);
        Thread.sleep(300);
        rows = dao.queryErrorLogList();
        assertEquals(1, rows.size());
        assertEquals("t3_empty_job16", rows.get(0).getErrorFrom());
    }

    /** Job 17: both forms of sendDownloadLog post the download log; checkVersion posts client_version. */
    @Test
    public void downloadLogBothFormsAndVersionCheckArePosted() throws Exception {
        int versionChecks = logs("/checkVersion").size();
        UserDownloadLog log = new UserDownloadLog();
        log.setTaskId("t3_dl_log");
        log.setFromUrl("https://t3.example/from");
        CommonApi.sendDownloadLog(log, app);
        DownloadItem item = new DownloadItem();
        item.setTaskId("t3_dl_item");
        item.setUrl("https://t3.example/voice.wav");
        item.setSourceType(3);
        CommonApi.sendDownloadLog(item, 42, 12345L, app);
        CommonApi.checkVersion(app);

        JSONObject first = awaitLog("/sendDownloadLog", "t3_dl_log");
        assertEquals("https://t3.example/from", first.getString("fromUrl"));
        assertEquals("1.0", first.getString("appVersion"));
        assertFalse(first.getString("userId").isEmpty());
        JSONObject second = awaitLog("/sendDownloadLog", "t3_dl_item");
        assertEquals("https://t3.example/voice.wav", second.getString("fromUrl"));
        assertEquals("https://t3.example/voice.wav", second.getString("downloadUrl"));
        assertEquals("42", second.getString("progressStatus"));
        assertEquals("12345", second.getString("fileSize"));
        assertEquals("3", second.getString("sourceType"));
        waitFor(() -> logs("/checkVersion").size() > versionChecks);
        List<JSONObject> checks = logs("/checkVersion");
        assertEquals("1.0", checks.get(checks.size() - 1).getString("client_version"));
    }

    /** Rule of job 7: a word comes from the dictionary, then from the cache table; an unknown word saves an error. */
    @Test
    public void wordMeaningFromDictionaryThenCacheAndUnknownWordSavesError() {
        assertEquals("n.花园；园子\nv.做园艺\naflowergarden花园", CommonApi.getWordMeaning(app, "garden").getMeaning());

        WordsDAOImpl words = new WordsDAOImpl(app);
        words.insertOrUpdate(word("river", "t3 cached river"));
        words.insertOrUpdate(word("river", "t3 second meaning"));
        assertEquals("t3 cached river", CommonApi.getWordMeaning(app, "river").getMeaning());

        Word unknown = CommonApi.getWordMeaning(app, "t3unknownword");
        assertEquals("t3unknownword", unknown.getWord());
        assertEquals("", unknown.getMeaning());
        List<UserErrorLog> rows = new ErrorLogDAOImpl(app).queryErrorLogList();
        assertEquals(1, rows.size());
        assertEquals("getWordMeaning", rows.get(0).getErrorFrom());
    }

    private static Word word(String text, String meaning) {
        Word word = new Word();
        word.setWord(text);
        word.setMeaning(meaning);
        return word;
    }

    /** The bodies of the stub backend's logs posted to this path, oldest first. */
    private static List<JSONObject> logs(String path) {
        try {
            JSONArray all = new JSONArray(AppTestSupport.stubLogs());
            List<JSONObject> bodies = new java.util.ArrayList<>();
            for (int i = 0; i < all.length(); i++) {
                if (path.equals(all.getJSONObject(i).getString("path"))) {
                    bodies.add(new JSONObject(all.getJSONObject(i).getString("body")));
                }
            }
            return bodies;
        } catch (org.json.JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private static JSONObject awaitLog(String path, String needle) {
        JSONObject[] found = new JSONObject[1];
        waitFor(() -> {
            for (JSONObject body : logs(path)) {
                if (body.toString().contains(needle)) {
                    found[0] = body;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            AppTestSupport.settle(1);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
