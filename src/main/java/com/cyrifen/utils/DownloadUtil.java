/*
 * Streams a url to a file on OkHttp's callback threads and reports progress, success or failure to
 * one listener. One shared instance queues each request on the shared client from HttpUtils.
 */
package com.cyrifen.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads a url into <saveFolder>/<fileName> on OkHttp's threads; the listener is called on
 * those threads too.
 */
public class DownloadUtil {

    private static DownloadUtil downloadUtil;

    /**
     * Created lazily under the class lock, so concurrent first calls still share one instance.
     */
    public static synchronized DownloadUtil get() {
        if (downloadUtil == null) {
            downloadUtil = new DownloadUtil();
        }
        return downloadUtil;
    }

    public void download(final String url, final String saveFolder, final String fileName,
                         final OnDownloadListener listener) {
        // A null or unparsable url is reported to the listener on the caller's thread, and no
        // request is made.
        HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
        if (httpUrl == null) {
            listener.onDownloadFailed(new IOException("invalid download url: " + url));
            return;
        }
        Request request = new Request.Builder().url(httpUrl).build();
        HttpUtils.initOkHttpClient(BaseUtils.getContext()).newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onDownloadFailed(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                File file = new File(saveFolder, fileName);
                // try-with-resources closes the body on every path, including the early throw for
                // a bad status.
                try (ResponseBody body = response.body()) {
                    // A non-2xx status is thrown into the catch below, so it reaches
                    // onDownloadFailed before the file is opened.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code() + " for " + url);
                    }
                    // The mkdirs result is ignored. If the folder cannot be made, FileOutputStream
                    // throws and the failure is reported.
                    new File(saveFolder).mkdirs();
                    // contentLength is -1 when the size is unknown, so no progress is reported
                    // then.
                    long total = body.contentLength();
                    long sum = 0;
                    byte[] buffer = new byte[8192];
                    int len;
                    try (InputStream is = body.byteStream(); FileOutputStream fos = new FileOutputStream(file)) {
                        while ((len = is.read(buffer)) != -1) {
                            fos.write(buffer, 0, len);
                            sum += len;
                            if (total > 0) {
                                // The percentage is computed in long before the cast, e.g. 4096 of
                                // 8192 bytes gives 409600/8192 = 50.
                                listener.onDownloading((int) (sum * 100 / total));
                            }
                        }
                    }
                } catch (IOException e) {
                    // A partial file is left where it is; onDownloadSuccess is then skipped.
                    listener.onDownloadFailed(e);
                    return;
                }
                // Success is reported only after both streams are closed, so the file is complete
                // on disk.
                listener.onDownloadSuccess(file);
            }
        });
    }

    public interface OnDownloadListener {
        void onDownloadSuccess(File file);

        void onDownloading(int progress);

        void onDownloadFailed(Exception e);
    }
}
