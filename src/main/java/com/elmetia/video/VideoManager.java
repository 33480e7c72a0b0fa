/*
 * Sends one video file to the storage's upload path as a POST with the token, key and app id, and
 * turns the outcome into handler messages. upload checks the token on the caller's thread. On the
 * AsyncRun worker it then reads the whole file into memory with readFile and builds the request.
 * The request's adapter reports progress and completion, and fail builds every error message. When
 * the request names a VideoSession, that session holds the running request: starting an upload
 * cancels the one it held, and completion clears it before the handler hears of the result.
 */
package com.elmetia.video;

import android.content.Context;
import android.os.Handler;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.plugin.KTPluginError;
import com.elmetia.core.ApiUrls;
import com.elmetia.network.request.RequestManager;
import com.elmetia.open.KTError;
import com.elmetia.qiniu.android.storage.UpToken;
import com.elmetia.qiniu.android.utils.AsyncRun;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Uploads a video file to the video storage with the token and key the server gave for it
 * (TopicApi.createVideo). The handler gets message 3 with the progress in percent (Integer),
 * then message 1 with a Map holding the storage's answer under "response", or message 2 with a
 * KTPluginError whose context is a Map of details.
 */
public class VideoManager {

    /**
     * The storage's upload path on the SDK's server.
     */
    public static final String UPLOAD_PATH = "video/upload";

    /**
     * One file to upload: the upload token and key from the server, and the game's app id, sent
     * with the file.
     */
    public static class VideoRequest {
        /**
         * Optional; when null the upload runs untracked, so prepare cannot stop it.
         */
        public VideoSession session;
        public String filePath;
        public String token;
        /**
         * Sent as the storage key and copied into every result and error message, so the receiver
         * knows which file the message is about.
         */
        public String key;
        public int appId;
        public String appSecret;
    }

    /**
     * Readies the session for a new upload: an upload still running in it is stopped.
     */
    public static void prepare(Context context, VideoSession session) {
        session.cancel();
    }

    /**
     * A token that is not an upload token fails at once; the file is read and sent on the upload
     * worker, one upload after the other.
     */
    public static void upload(Context context, final VideoRequest request, final Handler handler) {
        // Checked before any file work, so a bad token costs no read; this failure carries no
        // fileSize because nothing was read yet.
        if (UpToken.parse(request.token) == null) {
            fail(handler, KTPluginError.EXECUTION_FAILED, "invalid upload token", request, null);
            return;
        }
        AsyncRun.run(new Runnable() {
            @Override
            public void run() {
                // The whole file is held in memory and sent as one body; a missing or unreadable
                // file gives null here.
                final byte[] data = readFile(request.filePath);
                if (data == null) {
                    fail(handler, KTPluginError.EXECUTION_FAILED, "cannot read " + request.filePath, request, null);
                    return;
                }
                KTNetRequest upload = RequestManager.newRequest(ApiUrls.buildUrl(UPLOAD_PATH), false,
                        new KTNetRequestAdapter() {
                            @Override
                            public void onNetRequestComplete(KTNetRequest netRequest, boolean succeeded,
                                    Object resultObject, Object errorObject) {
                                // Cleared before the handler hears of the result, so a prepare
                                // called from that message does not cancel a request that has
                                // already ended; finished leaves the field alone if a newer upload
                                // has taken its place.
                                if (request.session != null) {
                                    request.session.finished(netRequest);
                                }
                                if (succeeded) {
                                    Map<String, Object> result = new HashMap<String, Object>();
                                    result.put("key", request.key);
                                    // toMap of a null answer is an empty map, so response is never
                                    // null; nested JSON values stay JSONObject or JSONArray.
                                    Map<String, Object> response = toMap((JSONObject) resultObject);
                                    // "code" is the SDK server's status, not part of the storage's answer.
                                    response.remove("code");
                                    result.put("response", response);
                                    handler.obtainMessage(1, result).sendToTarget();
                                } else {
                                    // Here the error context also gets fileSize, because the file
                                    // was read before the request went out.
                                    KTError error = (KTError) errorObject;
                                    fail(handler, error.code, error.description, request, data);
                                }
                            }

                            @Override
                            public void onNetRequestProgress(KTNetRequest netRequest, int totalBytes2Upload,
                                    int uploadedBytes, int totalBytes2Download, int downloadedBytes) {
                                // A total of zero or less sends no progress, which avoids a
                                // division by zero. The product is taken in long so that large
                                // files do not overflow int: 30 000 000 of 60 000 000 bytes gives
                                // 50.
                                if (totalBytes2Upload > 0) {
                                    handler.obtainMessage(3, (int) (uploadedBytes * 100L / totalBytes2Upload))
                                            .sendToTarget();
                                }
                            }
                        });
                upload.addParameter("token", request.token);
                upload.addParameter("key", request.key);
                upload.addParameter("x:app_id", request.appId);
                upload.addFile("file", data);
                upload.setHttpMethod(KTNetRequest.POST);
                // The session's earlier upload is cancelled before this one replaces it, so one
                // session never tracks two uploads. The request is stored before it is sent, so
                // prepare can already reach it.
                if (request.session != null) {
                    request.session.cancel();
                    request.session.upload = upload;
                }
                RequestManager.sendRequest(upload);
            }
        });
    }

    /**
     * Every error goes out as message 2; context always has key, and has fileSize only when the
     * bytes were read.
     */
    static void fail(Handler handler, int code, String description, VideoRequest request, byte[] data) {
        Map<String, Object> context = new HashMap<String, Object>();
        context.put("key", request.key);
        if (data != null) {
            context.put("fileSize", data.length);
        }
        handler.obtainMessage(2, new KTPluginError(code, description, null, null, context)).sendToTarget();
    }

    /**
     * Returns the file's bytes, or null for a null path or any IOException, a missing file
     * included; an error while closing is ignored and does not change the result.
     */
    static byte[] readFile(String path) {
        if (path == null) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(new File(path));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // Copies up to 8 KB per read until read reports -1 at the end of the file.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Copies the top-level fields one to one; a null or empty JSONObject gives an empty, writable
     * map, which the caller then edits.
     */
    static Map<String, Object> toMap(JSONObject json) {
        Map<String, Object> map = new HashMap<String, Object>();
        if (json != null) {
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String name = keys.next();
                map.put(name, json.opt(name));
            }
        }
        return map;
    }
}
