/*
 * Static entry point for chat traffic. One shared WebSocketClient, a loggedIn flag and a single
 * countdown timer drive the socket side, while the other methods build HTTP requests through
 * RequestManager and hand results to the caller's listener. connectAndSend creates the socket
 * lazily, and disconnect drops it and clears loggedIn. login sends the login command only once a
 * socket is open; otherwise it asks KTChat for the server address. Each raw send restarts the
 * countdown, and when the countdown finishes it calls KTChat.logout, so the timer acts as an idle
 * timeout.
 */
package com.elmetia.chat.net;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.CountDownTimer;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.chat.KTChat;
import com.elmetia.chat.KTChatConfig;
import com.elmetia.chat.KTChatMessage;
import com.elmetia.chat.MediaImage;
import com.elmetia.chat.websocket.ConnectionChecker;
import com.elmetia.chat.websocket.ConnectionException;
import com.elmetia.chat.websocket.ConnectionListener;
import com.elmetia.chat.websocket.WebSocketClient;
import com.elmetia.core.ApiUrls;
import com.elmetia.core.AppContext;
import com.elmetia.core.CoreDefaults;
import com.elmetia.core.page.PageUtils;
import com.elmetia.login.LoginManager;
import com.elmetia.model.User;
import com.elmetia.network.request.RequestManager;
import com.elmetia.page.BasePage;
import com.elmetia.social.action.ReportSelectionHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP和Socket请求的包装类
 */

public class ChatConnection {
    /**
     * Milliseconds left on the idle countdown, updated on each one-second tick of ReconnectTimer.
     */
    public static long remainingTime;
    /**
     * Shared idle timer. It is created with the first positive timeout and reused afterwards.
     */
    public static ReconnectTimer reconnectTimer;
    /**
     * Single socket shared by all callers; it is null until connectAndSend runs and again after
     * disconnect.
     */
    public static WebSocketClient socket;

    /**
     * Only cleared in this class, by disconnect. While it is true, login sends nothing, and
     * sendRaw and logout proceed even without an open socket.
     */
    public static boolean loggedIn = false;
    public static int reconnectSeconds;

    /**
     * Releases the socket and nulls it so the next connectAndSend builds a fresh client; loggedIn
     * is cleared even when there was no socket.
     */
    public static void disconnect() {
        if (socket != null) {
            socket.release();
            socket = null;
        }
        loggedIn = false;
    }

    public static boolean isConnected() {
        return socket != null && socket.isOpen();
    }

    /**
     * Asks the server for the WebSocket address with HTTP method 0. ChatModelParser decides
     * success from the reply's code field.
     */
    public static void requestWebSocketAddress(KTNetRequestAdapter listener) {
        KTNetRequest request = RequestManager.newRequest(KTChat.url("chat/ws/"), false, listener);
        request.setHttpMethod(0);
        request.setModelParser(ChatModelParser.getInstance());
        RequestManager.sendRequest(request);
    }

    /**
     * Reuses the existing client when there is one, so the network-availability checker is built
     * and attached only on first use. Connection results go to the listener, or a
     * ConnectionException is thrown.
     */
    public static void connectAndSend(String address, ConnectionListener listener) throws ConnectionException {
        if (socket == null) {
            socket = new WebSocketClient();
            socket.setConnectionChecker(new ConnectionChecker() {
                @Override
                public boolean isNetworkAvailable() {
                    return SysUtils.isNetworkAvailable(AppContext.getContext());

                }
            });
        }
        socket.connect(address, listener);
    }

    /**
     * With refresh true, it restarts the existing timer, but only while the socket is open and
     * logged in; this reads socket and reconnectTimer, so both must already exist. Otherwise a
     * positive timeout is stored in reconnectSeconds and the timer is started. For example, 30
     * seconds gives a 30000 ms countdown ticking every 1000 ms. A timeout of zero or less with
     * refresh false does nothing.
     */
    public static void startTimeoutTimer(final int timeout_sec, final boolean refresh) {
        if (refresh) {
            if (socket.isOpen() && loggedIn) {
                // Cancel followed by start restarts the countdown from its full length.
                reconnectTimer.cancel();
                reconnectTimer.start();
            }
        } else if (timeout_sec > 0) {
            reconnectSeconds = timeout_sec;
            if (reconnectTimer == null) {
                // The timer is built only once, so a later, different timeout_sec updates
                // reconnectSeconds but keeps the first countdown length.
                reconnectTimer = new ReconnectTimer(reconnectSeconds * 1000, 1000);
            }
            reconnectTimer.start();
        }
    }


    // 计时结束后登出聊天
    public static class ReconnectTimer extends CountDownTimer {

        /**
         * @param millisInFuture    The number of millis in the future from the call
         *                          to {@link #start()} until the countdown is done and {@link #onFinish()}
         *                          is called.
         * @param countDownInterval The interval along the way to receive
         *                          {@link #onTick(long)} callbacks.
         */
        public ReconnectTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            remainingTime = millisUntilFinished;
        }

        @Override
        public void onFinish() {
            // When the idle countdown runs out, the chat is logged out; any send or refresh before
            // then restarts it.
            KTChat.logout(false);
        }
    }

    /**
     * Does nothing once logged in. Without an open socket it only requests the server address and
     * sends no login frame on this call. With a socket, it sends a login command carrying the
     * token, the uid, protocol version 2 and a random r value below 1,000,000,000.
     */
    public static void login(String uid, String token) {
        if (!loggedIn) {
            if (!isConnected()) {
                KTChat.getChatServerAddress();
            } else {
                JSONObject chatLogin = new JSONObject();
                try {
                    chatLogin.put("cmd", "login");
                    chatLogin.put(KTChatConfig.KEY_TOKEN, token);
                    chatLogin.put("uid", uid);
                    chatLogin.put("version", 2);
                    chatLogin.put("r", new Random().nextInt(1000000000));
                    socket.send(chatLogin.toString());
                } catch (JSONException e) {

                }
            }
        }
    }

    /**
     * Sends a logout command when connected or still flagged as logged in. It leaves loggedIn and
     * the socket as they are; disconnect is what resets them.
     */
    public static void logout() {
        if (isConnected() || loggedIn) {
            JSONObject chatLogout = new JSONObject();
            try {
                chatLogout.put("cmd", "logout");
                // loggedIn can be true while socket is null, hence the null check.
                if (socket != null) {
                    socket.send(chatLogout.toString());
                }
            } catch (JSONException ignored) {

            }
        }
    }

    /**
     * Each send while connected or logged in restarts the idle timer. When neither holds, the text
     * is dropped, and chat is re-initialised if the app user is logged in.
     */
    public static void sendRaw(String str) {
        if (isConnected() || loggedIn) {
            if (reconnectTimer != null) {
                reconnectTimer.cancel();
                reconnectTimer.start();
            }
            socket.send(str);
        } else {
            if (LoginManager.isLoggedIn()) {
                KTChat.init();
            }
        }
    }

    /**
     * Only media whose path does not start with http is uploaded; null media is skipped. On the
     * BitmapUtil pool, the file is scaled to fit 1440 by 1440, JPEG-encoded at
     * CoreDefaults.jpegQuality and posted as fields images0, images1 and so on. If decoding or
     * encoding fails, the request is still sent with no file.
     */
    public static void uploadImage(KTChatMessage message, final KTNetRequestAdapter listener) {
        MediaImage mediaImage = (MediaImage) message.media;
        if (mediaImage != null && !mediaImage.path.startsWith("http")) {
            final String path = mediaImage.path;
            BitmapUtil.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    final ArrayList<Object> imageRows = new ArrayList<Object>();

                    final Bitmap bitmap = BitmapUtil.optimizeBitmap(path, 1440, 1440);
                    if (bitmap != null) {
                        byte[] filedata = BitmapUtil.bitmapToJpeg(bitmap, CoreDefaults.jpegQuality);
                        if (filedata != null) {
                            imageRows.add(filedata);
                        }
                    }

                    KTNetRequest request = RequestManager.newRequest(KTChat.url("chat/upload_img/"), true, listener);

                    if (imageRows != null) {
                        int count = imageRows.size();
                        for (int i = 0; i < count; ++i) {
                            request.addFile("images" + i, (byte[]) imageRows.get(i));
                        }
                    }
                    request.setHttpMethod(1);
                    RequestManager.sendRequest(request);
                }
            });
        }
    }

    /**
     * Adds one user to the server block list by sending its id as add_uids; removeFromBlockList
     * uses the same endpoint with rm_uids.
     */
    public static void addToBlockList(User u, String token, KTNetRequestAdapter listener) {
        KTNetRequest request = RequestManager.newRequest(KTChat.url("chat/user/blist/modify"), false, listener);
        request.addParameter(KTChatConfig.KEY_TOKEN, token);
        request.addParameter("add_uids", u.userId);
        request.setHttpMethod(0);
        RequestManager.sendRequest(request);
    }

    /**
     * Requests the block list for the given token with HTTP method 0.
     */
    public static void fetchBlockList(String token, final KTNetRequestAdapter listener) {
        KTNetRequest request = RequestManager.newRequest(KTChat.url("chat/user/blist"), false, listener);
        request.addParameter(KTChatConfig.KEY_TOKEN, token);
        request.setHttpMethod(0);
        RequestManager.sendRequest(request);
    }

    public static void removeFromBlockList(String uid, String token, final KTNetRequestAdapter listener) {
        KTNetRequest request = RequestManager.newRequest(KTChat.url("chat/user/blist/modify"), false, listener);
        request.addParameter(KTChatConfig.KEY_TOKEN, token);
        request.addParameter("rm_uids", uid);
        request.setHttpMethod(0);
        RequestManager.sendRequest(request);
    }

    /**
     * Posts the report with HTTP method 1 to a URL built by ApiUrls rather than KTChat.url, and
     * returns the int given by RequestManager.sendRequest.
     */
    public static int reportMessage(String message_id, String report_type, String contents, KTNetRequestAdapter listener) {
        KTNetRequest request = RequestManager.newRequest(ApiUrls.buildUrl("chat/report/create"), false, listener);
        request.addParameter(KTChatConfig.KEY_MESSAGE_ID_FOR_REPORT, message_id);
        request.addParameter(KTChatConfig.KEY_REPORT_TYPE, report_type);
        request.addParameter(KTChatConfig.KEY_CONTENTS, contents);
        request.setHttpMethod(1);
        return RequestManager.sendRequest(request);
    }

    /**
     * Opens the report selection page only when PageUtils.requireLogin passes, with type 5.
     * position must be numeric because Long.valueOf parses it into reportId: for example "42"
     * becomes 42L, while a non-numeric value throws NumberFormatException.
     */
    public static void openReportPage(KTChatMessage message, String position, BasePage basePage) {
        Intent intent = new Intent();
        intent.putExtra("pageSource", basePage.getPageConfig().name);
        intent.putExtra("isFromChat", true);
        if (PageUtils.requireLogin(basePage, intent)) {
            HashMap<String, Object> param = new HashMap<String, Object>();
            param.put("reportId", Long.valueOf(position));
            param.put("type", 5);
            param.put("reportMessage", message);
            ReportSelectionHolder page = new ReportSelectionHolder(AppContext.getContext(), intent, param);
            basePage.pushPage(AppContext.getContext(), page);

        }
    }

    public static void fetchMessagesByIds(String messageIds, String token, final KTNetRequestAdapter listener) {
        KTNetRequest request = RequestManager.newRequest(KTChat.url("chat/msg/byIds"), false, listener);
        request.addParameter(KTChatConfig.KEY_TOKEN, token);
        request.addParameter("mids", messageIds);
        request.setHttpMethod(0);
        RequestManager.sendRequest(request);
    }

    /**
     * Takes the token from the logged-in user, whose result is dereferenced directly, so a user
     * must be logged in.
     */
    public static void fetchMessagesByIdsWithToken(String messageIds, final KTNetRequestAdapter listener) {
        User loginUser = LoginManager.getLoginUser();
        fetchMessagesByIds(messageIds, loginUser.userToken, listener);
    }

    /**
     * Sends the logged-in user's token and id; like the method above, this needs a logged-in user.
     */
    public static void fetchLatestUsers(KTNetRequestAdapter listener) {
        KTNetRequest request = RequestManager.newRequest(KTChat.url("chat/user/latest"), true, listener);
        request.addParameter(KTChatConfig.KEY_TOKEN, LoginManager.getLoginUser().userToken);
        request.addParameter(KTChatConfig.KEY_USER_ID, LoginManager.getLoginUser().userId);
        request.setHttpMethod(0);
        RequestManager.sendRequest(request);
    }


    /**
     * Changes the ping interval only on a logged-in socket; otherwise the call is ignored.
     */
    public static void setPingInterval(long pingInterval) {
        if (socket != null && loggedIn) {
            socket.setPingInterval(pingInterval);
        }
    }

    /**
     * Closes the socket but keeps the reference and loggedIn, unlike disconnect, which releases
     * and nulls it.
     */
    public static void closeSocket() {
        if (socket != null) {
            socket.close();
        }
    }
    
}
