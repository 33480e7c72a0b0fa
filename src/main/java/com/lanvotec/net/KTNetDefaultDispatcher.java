/*
 * Runs one request from start to end on a worker thread. dispatchRequest queues perform, and
 * perform builds the address, then tries HttpCache, then send, with at most one retry. It stores
 * cacheable GET answers, picks a success or failure model, and hands the outcome to complete. send
 * reports upload and download progress as it goes. Every listener callback goes through deliver,
 * which checks the request's cancelled flag just before the callback runs. Listeners therefore
 * never hear from a request cancelled before delivery.
 */
package com.lanvotec.net;

import android.os.Handler;
import android.os.Looper;

import com.lanvotec.util.KTLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Sends requests over HTTP on the request's executor (a shared pool when it has none), parses the
 * answer with the request's MIME and model parsers and hands the outcome to its listeners, on the
 * main thread unless the request asks otherwise. A cancelled request's listeners hear nothing.
 */
public class KTNetDefaultDispatcher {
    private static final String TAG = "KTNet";
    private static final int DEFAULT_TIMEOUT = 15000;
    private static final int CHUNK = 8192;
    /**
     * Created lazily under the class lock and kept for the life of the process. It is used only by
     * requests that bring no executor of their own.
     */
    private static ExecutorService sharedExecutor;

    private static synchronized ExecutorService getSharedExecutor() {
        if (sharedExecutor == null) {
            // Four core threads and an unbounded queue mean that at most four requests are on the
            // network at once, and the rest wait in order.
            ThreadPoolExecutor executor = new ThreadPoolExecutor(4, 4, 30L, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                        @Override
                        public Thread newThread(Runnable r) {
                            Thread thread = new Thread(r, "KTNet");
                            // Daemon threads do not keep the process alive while they wait.
                            thread.setDaemon(true);
                            return thread;
                        }
                    });
            // Idle threads end after 30 seconds, so an unused pool holds no threads.
            executor.allowCoreThreadTimeOut(true);
            sharedExecutor = executor;
        }
        return sharedExecutor;
    }

    public void dispatchRequest(final KTNetRequest request) {
        ExecutorService executor = request.executeService != null ? request.executeService : getSharedExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                perform(request);
            }
        });
    }

    /**
     * Runs on the executor's thread and blocks for the whole exchange, including the retry.
     */
    void perform(KTNetRequest request) {
        // The same address serves as the cache key and as the URL sent, so a cached GET is matched
        // on its parameters as well.
        String address = address(request);
        // Any method other than POST is treated as GET.
        boolean get = request.httpMethod != KTNetRequest.POST;
        KTNetResponse response = get ? HttpCache.get(address) : null;
        if (response == null) {
            response = send(request, address);
            // A retry happens only when no HTTP answer came at all (an IOException). An error
            // status such as 500 is never sent again.
            if (response.exception != null && request.retryEnabled && !request.cancelled) {
                response = send(request, address);
            }
            // Only a 200 answer can be cached, and only if HttpCache finds a positive max-age. A
            // cache hit skips this step, so a hit is never stored again.
            if (get && response.statusCode == 200) {
                HttpCache.store(address, response);
            }
        }
        // Cancellation is checked only after the network work, so a cancelled request still goes
        // over the network but parses and reports nothing.
        if (request.cancelled) {
            return;
        }
        Object mimeObj = null;
        // After an exception the body is not parsed, and mimeObj stays null.
        if (response.exception == null) {
            mimeObj = request.mimeDataParser != null ? request.mimeDataParser.parse(response) : response.getText();
        }
        boolean success;
        Object successModel = null;
        Object failureModel = null;
        KTNetModelParser parser = request.modelParser;
        if (parser == null) {
            // Without a model parser, the status alone decides: 2xx is success. An exception has
            // left statusCode at 0, so it becomes a failure with a null failure model.
            success = response.statusCode >= 200 && response.statusCode < 300;
            if (success) {
                successModel = mimeObj;
            } else {
                failureModel = mimeObj;
            }
        } else if (response.exception == null && parser.checkSuccess(request, response, mimeObj)) {
            success = true;
            successModel = parser.parseSuccessModel(request, response, mimeObj);
        } else {
            success = false;
            failureModel = parser.parseFailureModel(request, response, mimeObj);
        }
        complete(request, success, successModel, failureModel);
    }

    /**
     * The URL as sent: for GET the parameters are in its query string.
     */
    static String address(KTNetRequest request) {
        String address = request.url;
        // Example: url "/items?x=1" with parameters a=b and c=d gives "/items?x=1&a=b&c=d". POST
        // keeps the bare URL and sends its parameters in the body.
        if (request.httpMethod != KTNetRequest.POST && !request.parameters.isEmpty()) {
            address += (address.indexOf('?') < 0 ? "?" : "&") + formEncode(request.parameters);
        }
        return address;
    }

    private KTNetResponse send(KTNetRequest request, String address) {
        KTNetResponse response = new KTNetResponse();
        HttpURLConnection connection = null;
        try {
            byte[] body = null;
            String bodyType = null;
            if (request.httpMethod == KTNetRequest.POST) {
                // Files, or a content type starting with "multipart/form-data", switch the POST
                // body to multipart. Otherwise it is form-encoded.
                boolean multipart = !request.files.isEmpty()
                        || (request.contentType != null && request.contentType.startsWith("multipart/form-data"));
                if (multipart) {
                    // The boundary is unique per send, which includes each retry.
                    String boundary = "KTNet" + Long.toHexString(System.nanoTime());
                    body = multipartBody(request, boundary);
                    bodyType = "multipart/form-data; boundary=" + boundary;
                } else {
                    body = formEncode(request.parameters).getBytes("UTF-8");
                    // A caller's content type replaces only the header. The body is still
                    // form-encoded UTF-8.
                    bodyType = request.contentType != null ? request.contentType
                            : "application/x-www-form-urlencoded; charset=UTF-8";
                }
            }
            if (KTLog.isLogOn()) {
                KTLog.v(TAG, (body != null ? "POST " : "GET ") + address);
            }
            connection = (HttpURLConnection) new URL(address).openConnection();
            int timeout = request.timeout > 0 ? request.timeout : DEFAULT_TIMEOUT;
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setUseCaches(false);
            connection.setRequestMethod(body != null ? "POST" : "GET");
            if (bodyType != null) {
                connection.setRequestProperty("Content-Type", bodyType);
            }
            // Caller headers are set after Content-Type, so a "Content-Type" in httpHeaders
            // overrides the one computed above.
            for (Map.Entry<String, String> header : request.httpHeaders.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (body != null) {
                connection.setDoOutput(true);
                // Fixed-length mode streams the body with its exact length as Content-Length, so
                // HttpURLConnection does not buffer it a second time.
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                // Writes in 8192-byte chunks and reports after each one. Example: a 20000-byte
                // body reports 8192, 16384 and then 20000.
                for (int sent = 0; sent < body.length; ) {
                    int n = Math.min(CHUNK, body.length - sent);
                    out.write(body, sent, n);
                    sent += n;
                    progress(request, body.length, sent, 0, 0);
                }
                out.close();
            }
            response.statusCode = connection.getResponseCode();
            response.headers = connection.getHeaderFields();
            // For 4xx and 5xx answers the body comes from the error stream, which can be null. In
            // that case data stays null.
            InputStream in = response.statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in != null) {
                // total is -1 when the server sends no Content-Length.
                int total = connection.getContentLength();
                int uploaded = body != null ? body.length : 0;
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                byte[] buffer = new byte[CHUNK];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    data.write(buffer, 0, n);
                    // During download the upload figures report the finished upload as both total
                    // and done.
                    progress(request, uploaded, uploaded, total, data.size());
                }
                in.close();
                response.data = data.toByteArray();
            }
        } catch (IOException e) {
            KTLog.d(TAG, "no answer from " + address, e);
            // After an IOException, statusCode 0 and the exception mark the response as "no
            // answer". Any status and headers already read are kept.
            response.statusCode = 0;
            response.exception = e;
        } finally {
            if (connection != null) {
                // disconnect runs on every path, including after an exception.
                connection.disconnect();
            }
        }
        return response;
    }

    private static String formEncode(Map<String, String> parameters) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> parameter : parameters.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                // Keys and values are encoded in the map's insertion order. URLEncoder turns a
                // space into "+".
                sb.append(URLEncoder.encode(parameter.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(parameter.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this exception is not expected to be thrown.
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    private static byte[] multipartBody(KTNetRequest request, String boundary) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Map.Entry<String, String> parameter : request.parameters.entrySet()) {
            // Each parameter becomes a UTF-8 text part named after its key.
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + parameter.getKey()
                    + "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n").getBytes("UTF-8"));
            body.write(parameter.getValue().getBytes("UTF-8"));
            body.write("\r\n".getBytes("UTF-8"));
        }
        for (Map.Entry<String, byte[]> file : request.files.entrySet()) {
            // Each file part uses its key as both the field name and the file name.
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file.getKey()
                    + "\"; filename=\"" + file.getKey() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
                    .getBytes("UTF-8"));
            body.write(file.getValue());
            body.write("\r\n".getBytes("UTF-8"));
        }
        // The closing boundary ends with "--", which closes the multipart body.
        body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        return body.toByteArray();
    }

    /**
     * Called once per chunk, so a large transfer posts many callbacks to the main thread.
     */
    private void progress(final KTNetRequest request, final int totalUp, final int up, final int totalDown,
            final int down) {
        deliver(request, new Runnable() {
            @Override
            public void run() {
                for (KTNetRequestListener listener : listeners(request)) {
                    listener.onNetRequestProgress(request, totalUp, up, totalDown, down);
                }
            }
        });
    }

    private void complete(final KTNetRequest request, final boolean success, final Object successModel,
            final Object failureModel) {
        deliver(request, new Runnable() {
            @Override
            public void run() {
                for (KTNetRequestListener listener : listeners(request)) {
                    listener.onNetRequestComplete(request, success, successModel, failureModel);
                }
            }
        });
    }

    /**
     * The copy is taken under the request's lock, the same lock addListener holds. A listener
     * added while callbacks run is therefore not seen by the loop that is already running.
     */
    private static ArrayList<KTNetRequestListener> listeners(KTNetRequest request) {
        synchronized (request) {
            return new ArrayList<KTNetRequestListener>(request.listeners);
        }
    }

    /**
     * Runs the callback on the main thread (or here, when the request asks so), unless the
     * request is cancelled by then.
     */
    private static void deliver(final KTNetRequest request, final Runnable callback) {
        Runnable guarded = new Runnable() {
            @Override
            public void run() {
                // The flag is read when the callback runs, not when it was posted, so a cancel
                // made in between still silences it.
                if (!request.cancelled) {
                    callback.run();
                }
            }
        };
        if (request.dispatchResponseInMainThread) {
            new Handler(Looper.getMainLooper()).post(guarded);
        } else {
            // In this case listeners run on the worker thread, inside perform or send.
            guarded.run();
        }
    }
}
