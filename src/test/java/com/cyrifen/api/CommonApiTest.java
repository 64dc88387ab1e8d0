/*
 * Robolectric tests that drive CommonApi and BooksApi against the stub backend, then check what
 * reached it and what the local error-log and words tables hold. Log calls return before their
 * posts land. awaitLog therefore polls the stub's recorded requests, read through logs, until a
 * body containing a known marker appears. waitFor caps every poll at 100 settle rounds and then
 * fails with "timed out". The error-log test also waits for the shared OkHttp dispatcher to go
 * idle, because a row is deleted only after its response comes back.
 */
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

    /** Access logs: both forms of sendAccessLog post the access log as JSON to the log backend. */
    @Test
    public void accessLogBothFormsArePosted() throws Exception {
        CommonApi.sendAccessLog("access_plain", app);
        CommonApi.sendAccessLog("access_remark", "remark text", app);
        // Both logs are sent before either wait, so the posts may land in either order; awaitLog
        // picks each one out by its action key, not by position.
        JSONObject plain = awaitLog("/sendAccessLog", "access_plain");
        JSONObject withRemark = awaitLog("/sendAccessLog", "access_remark");

        assertEquals("access_plain", plain.getString("actionKey"));
        // The one-argument form must leave the remark key out of the body entirely, not send it
        // empty.
        assertFalse(plain.has("remark"));
        assertEquals("remark text", withRemark.getString("remark"));
        for (JSONObject log : new JSONObject[]{plain, withRemark}) {
            assertEquals("1.0", log.getString("appVersion"));
            assertFalse(log.getString("userId").isEmpty());
        }
        // Both bodies carry the same non-empty user id, so one id serves every log from this app.
        assertEquals(plain.getString("userId"), withRemark.getString("userId"));
    }

    /** Error logs: a failed call is saved as an error row under its method's name; sendErrorLog deletes it only on HTTP 200. */
    @Test
    public void failedCallIsSavedAndErrorLogIsDeletedOnlyWhenAccepted() throws Exception {
        ErrorLogDAOImpl dao = new ErrorLogDAOImpl(app);
        // The stub backend answers this name with 404, so getOssUrl returns null and leaves
        // exactly one error row whose message holds the status and whose source is "getOssUrl".
        assertNull(BooksApi.getOssUrl(app, "missing.wav"));
        List<UserErrorLog> rows = dao.queryErrorLogList();
        assertEquals(1, rows.size());
        UserErrorLog failed = rows.get(0);
        assertTrue(failed.getErrorMsg().contains("404"));
        assertEquals("getOssUrl", failed.getErrorFrom());

        // A second row with an empty message is stored and sent as well; at the end it must be the
        // only row left, while the failed row is gone.
        UserErrorLog empty = new UserErrorLog();
        empty.setErrorMsg("");
        empty.setErrorFrom("empty");
        dao.insertErrorLog(empty);
        // The row is sent as read back from the table, not as the local object, so it carries the
        // stored row's fields.
        for (UserErrorLog row : dao.queryErrorLogList()) {
            if ("empty".equals(row.getErrorFrom())) {
                CommonApi.sendErrorLog(row, app);
            }
        }
        CommonApi.sendErrorLog(failed, app);

        // The failed row's message contains the file name, so "missing.wav" picks its post out
        // from any other error log.
        JSONObject posted = awaitLog("/sendErrorLog", "missing.wav");
        assertEquals(failed.getErrorMsg(), posted.getString("errorMsg"));
        Dispatcher calls = HttpUtils.initOkHttpClient(app).dispatcher();
        // A size of 1 means the failed row was deleted; no running calls means the empty row's
        // request has also finished. The 300 ms pause then lets any late delete happen before the
        // final check.
        waitFor(() -> dao.queryErrorLogList().size() == 1 && calls.runningCallsCount() == 0);
        Thread.sleep(300);
        rows = dao.queryErrorLogList();
        assertEquals(1, rows.size());
        assertEquals("empty", rows.get(0).getErrorFrom());
    }

    /** Download logs: both forms of sendDownloadLog post the download log; checkVersion posts client_version. */
    @Test
    public void downloadLogBothFormsAndVersionCheckArePosted() throws Exception {
        // Earlier checkVersion posts are counted first, so the wait below looks for a new one
        // rather than an old one.
        int versionChecks = logs("/checkVersion").size();
        UserDownloadLog log = new UserDownloadLog();
        log.setTaskId("dl_log");
        log.setFromUrl("https://files.example/from");
        CommonApi.sendDownloadLog(log, app);
        DownloadItem item = new DownloadItem();
        item.setTaskId("dl_item");
        item.setUrl("https://files.example/voice.wav");
        item.setSourceType(3);
        // The item form takes progress 42 and size 12345L, which arrive as the strings "42" and
        // "12345"; the item's url fills both fromUrl and downloadUrl.
        CommonApi.sendDownloadLog(item, 42, 12345L, app);
        CommonApi.checkVersion(app);

        JSONObject first = awaitLog("/sendDownloadLog", "dl_log");
        assertEquals("https://files.example/from", first.getString("fromUrl"));
        assertEquals("1.0", first.getString("appVersion"));
        assertFalse(first.getString("userId").isEmpty());
        JSONObject second = awaitLog("/sendDownloadLog", "dl_item");
        assertEquals("https://files.example/voice.wav", second.getString("fromUrl"));
        assertEquals("https://files.example/voice.wav", second.getString("downloadUrl"));
        assertEquals("42", second.getString("progressStatus"));
        assertEquals("12345", second.getString("fileSize"));
        assertEquals("3", second.getString("sourceType"));
        waitFor(() -> logs("/checkVersion").size() > versionChecks);
        List<JSONObject> checks = logs("/checkVersion");
        // The newest checkVersion body is checked; it carries the version under client_version,
        // not appVersion.
        assertEquals("1.0", checks.get(checks.size() - 1).getString("client_version"));
    }

    /** Word look-up: a word comes from the dictionary, then from the cache table; an unknown word gives null and saves an error. */
    @Test
    public void wordMeaningFromDictionaryThenCacheAndUnknownWordSavesError() {
        // "garden" comes from the dictionary, with its meaning lines joined by newlines.
        assertEquals("n.花园；园子\nv.做园艺\naflowergarden花园", CommonApi.getWordMeaning(app, "garden").getMeaning());

        WordsDAOImpl words = new WordsDAOImpl(app);
        words.insertOrUpdate(word("river", "cached river"));
        // After two insertOrUpdate calls for one word, the look-up still gives the first meaning,
        // "cached river".
        words.insertOrUpdate(word("river", "second meaning"));
        assertEquals("cached river", CommonApi.getWordMeaning(app, "river").getMeaning());

        assertNull(CommonApi.getWordMeaning(app, "unknownword"));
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
            // Each recorded entry holds a path and a body that is itself a JSON string, parsed a
            // second time; a parse failure is rethrown unchecked so this can run inside a
            // BooleanSupplier.
            throw new RuntimeException(e);
        }
    }

    /**
     * Every poll scans all bodies for the path and keeps the last one that contains the needle, so
     * the newest match wins. The needle is matched against the whole serialized body, so it can
     * hit any field. A one-element array holds the result because the lambda may only write
     * through an effectively final variable.
     */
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
        // The condition is checked, then settled once, for up to 100 rounds; the final assert
        // re-checks it, so a condition met only on the last round still passes.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            AppTestSupport.settle(1);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
