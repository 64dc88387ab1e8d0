/*
 * Sends usage, download, version and error reports to a backend as JSON POST requests. It also
 * looks up word meanings, first in the local words table and then on an online dictionary page.
 * Every sender method hands its work to GeneralExecutor and returns before that work runs. Inside
 * the task it fills a log object with app and device details, serializes it and enqueues an OkHttp
 * call. Responses are only printed and closed, except in sendErrorLog, where a 200 reply deletes
 * the stored error log; getWordMeaning instead runs synchronously on the caller's thread and
 * returns null when no meaning is found.
 */
package com.cyrifen.api;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.alibaba.fastjson.JSON;
import com.cyrifen.database.WordsDAOImpl;
import com.cyrifen.model.DownloadItem;
import com.cyrifen.model.UserAccessLog;
import com.cyrifen.model.UserDownloadLog;
import com.cyrifen.model.UserErrorLog;
import com.cyrifen.model.Word;
import com.cyrifen.thread.GeneralExecutor;
import com.cyrifen.utils.CommonUtils;
import com.cyrifen.utils.DeviceUtil;
import com.cyrifen.utils.ExceptionUtils;
import com.cyrifen.utils.HttpUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.helper.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Holds only static methods and no state; each call gets a client from HttpUtils and builds its
 * own request and callback.
 */
public class CommonApi {

    /**
     * Reports the action named by action_key. All work, including reading device details, happens
     * inside the task, so this returns at once and the caller learns nothing about success or
     * failure.
     */
    public static void sendAccessLog(final String action_key, final Context context) {
        GeneralExecutor.execute(new GeneralExecutor.Task("", 1000, "") {
            public void execute() {
                UserAccessLog userAccessLog = new UserAccessLog();

                // Channel and app version are fixed literals rather than values read from the
                // installed package, and every sender repeats them, so a change must be made in
                // each method.
                userAccessLog.setChannel("HuaWei");
                userAccessLog.setAppVersion("1.0");
                userAccessLog.setAndroidId(DeviceUtil.getAndroidId(context));
                userAccessLog.setActionKey(action_key);
                userAccessLog.setDeviceBrand(Build.BRAND);
                userAccessLog.setDeviceModel(Build.MODEL);

                // Storage sizes are read when the task runs, not when the method is called, so
                // they describe the device at send time.
                userAccessLog.setTotalRomSize(DeviceUtil.getTotalRomSize());
                userAccessLog.setAvailRomSize(DeviceUtil.getAvailableRomSize());

                userAccessLog.setUserId(CommonUtils.getUserId());

                userAccessLog.setLanguage(DeviceUtil.getDeviceLanguage());
                userAccessLog.setAndroidVersion(DeviceUtil.getDeviceAndroidVersion());

                OkHttpClient client = HttpUtils.initOkHttpClient(context);
                // The fastjson call must stay above the local named JSON: after that declaration,
                // JSON names the MediaType variable, and JSON.toJSONString would no longer
                // compile.
                String json = JSON.toJSONString(userAccessLog);
                System.out.println(json);
                MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                RequestBody body = RequestBody.create(JSON, json);
                Headers headers = new Headers.Builder().build();
                // The empty Headers object means no extra headers are sent;
                // Request.Builder.headers replaces any headers set earlier, so a new header has to
                // be added to this builder.
                Request request = new Request.Builder().url("https://api.backend.example/sendAccessLog")
                        .post(body)
                        .headers(headers)
                        .build();
                // enqueue makes the call asynchronous, and its callbacks run on an OkHttp worker
                // thread, not on the executor thread or the main thread.
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A failed send is only printed; nothing retries it or keeps the log for
                        // later.
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        // The status code is only printed, so a non-2xx reply is treated the same
                        // as success.
                        int responseCode = response.code();
                        // ResponseBody.toString() gives the object's string form, not the body
                        // text. The body is not read; the response is closed after printing.
                        String responseStr = response.body().toString();
                        System.out.println("*******************************responseStr: " + responseStr);
                        System.out.println("*******************************responseCode: " + responseCode);
                        // Closing the response releases its connection back to OkHttp; leaving it
                        // open would hold that connection.
                        response.close();
                    }
                });
            }
        });
    }


    /**
     * Sends the same access report as the two-argument overload plus a free-text remark. The field
     * filling and request code are duplicated rather than shared, so a change in one overload must
     * be copied to the other.
     */
    public static void sendAccessLog(final String action_key, final String remark, final Context context) {
        GeneralExecutor.execute(new GeneralExecutor.Task("", 1000, "") {
            public void execute() {
                UserAccessLog userAccessLog = new UserAccessLog();

                userAccessLog.setActionKey(action_key);
                userAccessLog.setRemark(remark);

                userAccessLog.setChannel("HuaWei");
                userAccessLog.setAppVersion("1.0");
                userAccessLog.setAndroidId(DeviceUtil.getAndroidId(context));
                userAccessLog.setDeviceBrand(Build.BRAND);
                userAccessLog.setDeviceModel(Build.MODEL);

                userAccessLog.setTotalRomSize(DeviceUtil.getTotalRomSize());
                userAccessLog.setAvailRomSize(DeviceUtil.getAvailableRomSize());

                userAccessLog.setUserId(CommonUtils.getUserId());

                userAccessLog.setLanguage(DeviceUtil.getDeviceLanguage());
                userAccessLog.setAndroidVersion(DeviceUtil.getDeviceAndroidVersion());

                OkHttpClient client = HttpUtils.initOkHttpClient(context);
                String json = JSON.toJSONString(userAccessLog);
                System.out.println(json);
                MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                RequestBody body = RequestBody.create(JSON, json);
                Headers headers = new Headers.Builder().build();
                Request request = new Request.Builder().url("https://api.backend.example/sendAccessLog")
                        .post(body)
                        .headers(headers)
                        .build();

                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        int responseCode = response.code();
                        String responseStr = response.body().toString();
                        System.out.println("*******************************responseStr: " + responseStr);
                        System.out.println("*******************************responseCode: " + responseCode);
                        response.close();
                    }
                });
            }
        });
    }


    /**
     * Sends a download log the caller has already filled. The caller's object is changed in place
     * on the executor thread, where appVersion, androidId and userId are overwritten, so the
     * caller should not modify it while the task is pending.
     */
    public static void sendDownloadLog(final UserDownloadLog userDownloadLog, final Context context) {
        GeneralExecutor.execute(new GeneralExecutor.Task("", 1000, "") {
            public void execute() {
                userDownloadLog.setAppVersion("1.0");
                userDownloadLog.setAndroidId(DeviceUtil.getAndroidId(context));

                userDownloadLog.setUserId(CommonUtils.getUserId());

                OkHttpClient client = HttpUtils.initOkHttpClient(context);
                String json = JSON.toJSONString(userDownloadLog);
                System.out.println(json);
                MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                RequestBody body = RequestBody.create(JSON, json);
                Headers headers = new Headers.Builder().build();
                // Uses the same endpoint as the DownloadItem overload; both send a serialized
                // UserDownloadLog.
                Request request = new Request.Builder().url("https://api.backend.example/sendDownloadLog")
                        .post(body)
                        .headers(headers)
                        .build();

                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        int responseCode = response.code();
                        String responseStr = response.body().toString();
                        System.out.println("********************sendDownloadLog responseStr: " + responseStr);
                        System.out.println("********************sendDownloadLog responseCode: " + responseCode);
                        response.close();
                    }
                });
            }
        });
    }


    /**
     * Builds a download log from a DownloadItem plus current progress and file size. Numbers are
     * sent as strings: progress 45 and fileSize 1048576 become "45" and "1048576", and the source
     * type also passes through String.valueOf.
     */
    public static void sendDownloadLog(final DownloadItem downloadItem, final int progress, final long fileSize, final Context context) {
        GeneralExecutor.execute(new GeneralExecutor.Task("", 1000, "") {
            public void execute() {
                UserDownloadLog userDownloadLog = new UserDownloadLog();

                // fromUrl and downloadUrl both receive the same item URL.
                userDownloadLog.setFromUrl(downloadItem.getUrl());
                userDownloadLog.setDownloadUrl(downloadItem.getUrl());
                userDownloadLog.setProgressStatus(String.valueOf(progress));

                userDownloadLog.setTaskId(downloadItem.getTaskId());

                userDownloadLog.setFileSize(String.valueOf(fileSize));

                userDownloadLog.setSourceType(String.valueOf(downloadItem.getSourceType()));
                // Unlike the access log, no brand, model, storage or language is filled in, only
                // app version, device id and user id.
                userDownloadLog.setAppVersion("1.0");
                userDownloadLog.setAndroidId(DeviceUtil.getAndroidId(context));

                userDownloadLog.setUserId(CommonUtils.getUserId());

                OkHttpClient client = HttpUtils.initOkHttpClient(context);
                String json = JSON.toJSONString(userDownloadLog);
                System.out.println(json);
                MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                RequestBody body = RequestBody.create(JSON, json);
                Headers headers = new Headers.Builder().build();
                Request request = new Request.Builder().url("https://api.backend.example/sendDownloadLog")
                        .post(body)
                        .headers(headers)
                        .build();

                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        int responseCode = response.code();
                        String responseStr = response.body().toString();
                        System.out.println("********************sendDownloadLog responseStr: " + responseStr);
                        System.out.println("********************sendDownloadLog responseCode: " + responseCode);
                        response.close();
                    }
                });
            }
        });
    }

    /**
     * Posts the client version to the backend. The reply is only printed; nothing is returned or
     * acted on. The second Task argument is 0 here, where the log senders pass 1000.
     */
    public static void checkVersion(final Context context) {
        GeneralExecutor.execute(new GeneralExecutor.Task("", 0, "") {
            public void execute() {
                // The body is built with org.json rather than fastjson and reads
                // {"client_version":"1.0"}. If put throws, the exception is printed and the empty
                // object {} is sent instead.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("client_version", "1.0");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                OkHttpClient client = HttpUtils.initOkHttpClient(context);
                MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");
                RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, jsonObject.toString());
                Headers headers = new Headers.Builder().build();
                Request request = new Request.Builder().url("https://api.backend.example/checkVersion")
                        .post(body)
                        .headers(headers)
                        .build();

                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        int responseCode = response.code();
                        String responseStr = response.body().toString();
                        System.out.println("*******************************responseStr: " + responseStr);
                        System.out.println("*******************************responseCode: " + responseCode);
                        response.close();
                    }
                });
            }
        });
    }


    /**
     * Sends an error log whose error details come from the caller, then adds device fields to that
     * same object before serializing. Unlike the access and download senders, it sets no user id.
     */
    public static void sendErrorLog(final UserErrorLog userErrorLog, final Context context) {
        GeneralExecutor.execute(new GeneralExecutor.Task("", 1000, "") {
            public void execute() {
                userErrorLog.setAndroidVersion(DeviceUtil.getDeviceAndroidVersion());
                userErrorLog.setAppVersion("1.0");
                userErrorLog.setAvailRomSize(DeviceUtil.getAvailableRomSize());
                userErrorLog.setDeviceBrand(Build.BRAND);
                userErrorLog.setDeviceModel(Build.MODEL);
                userErrorLog.setLanguage(DeviceUtil.getDeviceLanguage());
                userErrorLog.setAndroidId(DeviceUtil.getAndroidId(context));

                OkHttpClient client = HttpUtils.initOkHttpClient(context);

                String json = JSON.toJSONString(userErrorLog);
                System.out.println(json);

                MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                RequestBody body = RequestBody.create(JSON, json);
                Headers headers = new Headers.Builder().build();
                Request request = new Request.Builder().url("https://api.backend.example/sendErrorLog")
                        .post(body)
                        .headers(headers)
                        .build();

                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        int responseCode = response.code();
                        // Only an exact 200 counts as success. A 201, a 204, any error code or a
                        // network failure (which reaches onFailure instead) leaves the log stored.
                        // Deletion runs on the OkHttp callback thread, using the captured context.
                        if (responseCode == 200) {
                            ExceptionUtils.deleteErrorLog(context, userErrorLog);
                        }

                        String responseStr = response.body().toString();
                        System.out.println("*******************************responseStr: " + responseStr);
                        System.out.println("*******************************responseCode: " + responseCode);
                        response.close();
                    }
                });
            }
        });
    }


    /**
     * Returns the word from the local words table when it is there; otherwise it scrapes the
     * dictionary's mobile search page. A scraped result is returned but not written to the table
     * here. The Jsoup fetch blocks the calling thread, so this must not run on the Android main
     * thread, where network access throws.
     */
    public static Word getWordMeaning(final Context context, String q) {
        WordsDAOImpl wordsDAOImpl = new WordsDAOImpl(context);
        // A local hit returns at once with no network access.
        Word dbWord = wordsDAOImpl.queryByWord(q);
        if (dbWord != null) {
            return dbWord;
        } else {
            System.out.println("Query youdao...." + q);
            Word word = new Word();
            word.setWord(q);
            String meaning = "";
            // q is URL-encoded, so spaces or reserved characters in it stay part of the query.
            String url = "https://dict.youdao.com/m/search?keyfrom=dict.mindex&q=" + Uri.encode(q);
            // Any failure in fetching or parsing, including a missing element, is caught and
            // recorded through ExceptionUtils under the tag getWordMeaning. The meaning keeps
            // whatever text was gathered before the failure.
            try {
                Document document = Jsoup.connect(url)
                        .userAgent("Mozilla")
                        .get();

                // The meaning lines are the spans in the block holding the first bold element
                Elements boldElements = document.getElementsByTag("b");
                // Only the first bold element is used. A page with no bold element makes get(0)
                // throw, and the word is then not found.
                Elements spans = boldElements.get(0).parent().parent().getElementsByTag("span");

                // Each span becomes one line. For spans whose HTML is "<b>go</b>" and "verb", the
                // meaning starts "go\nverb\n".
                for (Element span : spans) {
                    meaning = meaning + replaceTag(span.html()) + "\n";
                }

                // The first element with class content is appended after the span lines, with no
                // trailing newline. If there is none, get(0) throws and the catch keeps the span
                // lines, so a word that has only those is still returned.
                Elements contentElements = document.getElementsByClass("content");
                meaning = meaning + replaceTag(contentElements.get(0).html());
            } catch (Exception e) {
                ExceptionUtils.saveToDatabase(context, e, "getWordMeaning", "");
                e.printStackTrace();
            }

            // No meaning found (no entry or no connection): null, so nothing empty is cached.
            if (StringUtil.isBlank(meaning)) {
                return null;
            }
            word.setMeaning(meaning);
            return word;
        }
    }

    /**
     * Removes the listed tag strings and the space character from an HTML fragment; null or blank
     * input gives "". The patterns go through replaceAll, so they are regular expressions, but
     * none contains a special character. Example: "<b>run</b><br>" becomes "run".
     */
    private static String replaceTag(String meaning) {
        if (meaning != null && !StringUtil.isBlank(meaning)) {
            return meaning
                    .replaceAll("<br>", "")
                    .replaceAll("<b>", "")
                    .replaceAll("</b>", "")
                    .replaceAll(" ", "")
                    .replaceAll("<br/>", "")
                    .replaceAll("<span>", "")
                    .replaceAll("</span>", "");
        } else {
            return "";
        }
    }

}
