/*
 * Holds the fixed strings and numbers that the chat code shares: relative endpoint paths, field
 * names used in request and response payloads, and the command and response names. Nothing here
 * has behaviour, and callers read the fields directly.
 */
package com.elmetia.chat;

public class KTChatConfig {
    /**
     * The API_ paths have no scheme or host, so they must be joined to a base address. Some end
     * with a slash and some do not, so join each one exactly as written.
     */
    public static final String API_REQUEST_CHAT_URL = "chat/ws/";
    public static final String API_SEND_MESSAGE = "chat/msg/send/";
    public static final String API_QUERY_OFFLINE_STATUS = "chat/user/latest";
    public static final String API_REPORT_MESSAGE = "chat/report/create";
    public static final String API_MODIFY_BLACKLIST = "chat/user/blist/modify";
    public static final String API_REQUEST_BLACKLIST = "chat/user/blist";
    public static final String API_REQUEST_MESSAGES_BY_IDS = "chat/msg/byIds";
    public static final String API_UPLOAD_IMAGE = "chat/upload_img/";
    /**
     * KEY_ constants are payload field names, and several share the same text. For example,
     * KEY_UID and KEY_RECEIVE_MESSAGE_RECEVICERID are both "uid", so editing one leaves the other
     * unchanged.
     */
    public static final String KEY_TIME = "time";
    public static final String KEY_RANDOMNUM = "r";
    public static final String KEY_CMD = "cmd";
    public static final String KEY_ERROR = "err";
    public static final String KEY_VERSION = "version";
    /**
     * KEY_TOKEN, KEY_USER_ID and several later KEY_ fields are not final. Any code can reassign
     * them and every later reader sees the new value, and they cannot be used as switch case
     * labels.
     */
    public static String KEY_TOKEN = "token";
    public static String KEY_USER_ID = "user_id";
    public static final String KEY_MESSAGE_CONTENT = "msg";
    public static final String KEY_MESSAGE_SENDERID = "from_uid";
    /**
     * The report call uses "msg_id" while KEY_MESSAGE_ID is "mid", so pick the key that matches
     * the payload being built.
     */
    public static String KEY_MESSAGE_ID_FOR_REPORT = "msg_id";
    public static final String KEY_MESSAGE_ID = "mid";
    public static final String KEY_MESSAGE_IDS = "mids";
    public static String KEY_REPORT_TYPE = "rtype";
    /**
     * Sending names the receiver with "to_uid", but a received message carries it under "uid", so
     * the two directions need different keys.
     */
    public static final String KEY_SEND_MESSAGE_RECEVICERID = "to_uid";
    public static final String KEY_RECEIVE_MESSAGE_RECEVICERID = "uid";
    public static final String KEY_FROM_TIME = "t_from";
    public static String KEY_CONTENTS = "contents";
    public static final String KEY_CONTENT = "content";
    public static final String KEY_OFFLINE_MESSAGES = "off_msgs";
    public static final String KEY_FROM_ID = "from_id";
    public static final String KEY_TOTAL = "total";
    public static final String KEY_PAGE_SIZE = "page";
    public static final String KEY_UID = "uid";
    public static final String KEY_BLACKLIST_LAST_UPDATE_TIME = "blist_time";
    public static final String KEY_UNBLOCKED_UIDS = "rm_uids";
    public static final String KEY_BLOCKED_UIDS = "add_uids";
    public static String KEY_CLOSE_WAIT = "close_wait_secs";
    public static String KEY_ENCRYPT_MESSAGE = "encrypt_message";
    public static String KEY_PING_INTERVAL = "ping_interval";
    public static String KEY_CODE = "code";
    public static final String KEY_SEND_FAILURE_CODE = "msg_code";
    public static String KEY_WEBSOCKET_SERVER = "ws";
    public static String KEY_CONFIG = "config";
    public static final String KEY_ENCRYPT = "encrypt";
    /**
     * ENCRYPT_FLAG and UNENCRYPT_FLAG are the int values 1 and 0, named for use with KEY_ENCRYPT.
     */
    public static final int ENCRYPT_FLAG = 1;
    public static final int UNENCRYPT_FLAG = 0;
    public static final String KEY_STRANGER_MESSAGE_META = "other_mids";
    public static final String KEY_LAST_MESSAGE = "last_msg";
    public static final String KEY_URL = "url";
    public static final String KEY_TITLE = "title";
    public static final String KEY_IS_TARGET = "target";
    public static final String KEY_IS_DEEPLINK = "deeplink";
    public static final String KEY_IS_PARAMS = "params";
    public static final String KEY_IS_VIDEO = "isvideo";
    public static final String KEY_LINKABLE = "linkable";
    public static final String KEY_UPLOAD_IMAGE_WIDTH = "width";
    public static final String KEY_UPLOAD_IMAGE_HEIGHT = "height";
    public static final String KEY_TYPE = "type";
    public static final String KEY_METADATA = "metadata";
    public static final int MOREMESSAGES = 99;
    public static final int CHAT_LOGIN_VERSION = 2;
    // cmd
    public static final String CMD_LOGIN = "login";
    public static final String CMD_CONNECT = "connect";
    public static final String CMD_LOGOUT = "logout";
    public static final String CMD_REQUEST_HISTORY_MESSAGES = "hist";
    public static final String CMD_SEND_MESSAGE = "msg";
    /**
     * "v2_msg_rec" is a prefix of "v2_msg_rec_ack", so match commands by the whole string and
     * never by startsWith.
     */
    public static final String CMD_RECEIVED_MESSAGE_ACK = "v2_msg_rec";
    public static final String CMD_MESSAGE_ACK = "v2_msg_rec_ack";
    /**
     * login_ret, hist_ret and msg_ret are the matching CMD_ text plus "_ret", but msg_rec does not
     * follow that pattern.
     */
    public static final String RESPONSE_LOGIN = "login_ret";
    public static final String RESPONSE_HISTORY_MESSAGES = "hist_ret";
    public static final String RESPONSE_RECEIVED_MESSAGE = "msg_rec";
    public static final String RESPONSE_SEND_MESSAGE = "msg_ret";
}
