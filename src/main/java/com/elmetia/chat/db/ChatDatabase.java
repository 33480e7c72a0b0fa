/*
 * Stores chat data in a per-name SQLite file and offers the read and write operations on it.
 * onCreate builds five tables from column maps through DbHelper: messages, normal and stranger
 * conversations, stranger message metadata and a blacklist. Most methods work on kt_messages,
 * where a message is found by its autoincrement db_id (held as recordId) or by msg_id. Removal
 * either deletes the row or only sets is_deleted. The nested WhereBuilder builds a parameterized
 * selection, and the generic select, update and delete methods pass it straight to the database.
 */
package com.elmetia.chat.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elmetia.chat.KTChat;
import com.elmetia.chat.KTChatMessage;
import com.elmetia.chat.MessageHelper;
import com.elmetia.login.LoginManager;
import com.elmetia.support.DbHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 保存聊天信息
 *
 */
public class ChatDatabase extends SQLiteOpenHelper {

  /**
   * Each dbname gets its own file, e.g. "42" opens "ktplaychat_42.db"; the schema version is fixed
   * at 1.
   */
  public ChatDatabase(Context context, String dbname) {
    super(context, "ktplaychat_" + dbname + ".db", null, 1);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // Maps table name to a map of column name to SQL type, all passed to DbHelper.createTables at
    // the end; HashMap does not keep the declared column order.
    Map<String, Map<String, String>> tables = new HashMap<String, Map<String, String>>();
    Map<String, String> json;

    json = new HashMap<String, String>();
    // This autoincrement id is the recordId that updateMessage, removeMessage and setReportStatus
    // match on.
    json.put("db_id", "INTEGER PRIMARY KEY AUTOINCREMENT");
    json.put("msg_id", "TEXT");// 消息ID
    json.put("type", "INTEGER");// 消息类型
    json.put("date", "BIGINT");
    json.put("text", "TEXT");// 消息内容
    json.put("target_type", "INTEGER");
    json.put("receiver_type", "INTEGER");
    json.put("receiver_id", "BIGINT");// 用户id
    json.put("sender_type", "INTEGER");
    json.put("sender_id", "BIGINT");// 用户id
    json.put("status", "INTEGER");// 消息发送状态
    json.put("extra_data", "TEXT");
    json.put("extra_path", "TEXT");
    json.put("isreport", "INTEGER");
    json.put("is_stranger", "INTEGER");//是否是陌生人消息
    // Set to 1 for soft deletion by removeMessage and deleteSenderMessages; getMessagesByStatus
    // only returns rows where it is 0.
    json.put("is_deleted", "INTEGER");//是否已经删除
    json.put("pageId", "BIGINT");
    json.put("nextPageId", "BIGINT");

    tables.put("kt_messages", json);

    // 默认会话表
    json = new HashMap<String, String>();
    json.put("last_db_id", "INTEGER");// messages表中最后一条消息的ID
    json.put("target_id", "TEXT");// collocutorID
    json.put("offline_total", "INTEGER");// 离线消息总条数
    json.put("last_message_content", "TEXT");// 会话中最后一条会话内容
    json.put("last_message_time", "DATE");
    json.put("last_message_type", "INTEGER");//最后收到的信息内容是什么
    json.put("last_message_status", "INTEGER");//消息状态
    json.put("last_message_id", "TEXT");
    tables.put("kt_conversations", json);

    // Same columns as kt_conversations, kept in a separate table for stranger conversations.
    json = new HashMap<String, String>();
    json.put("last_db_id", "INTEGER");// messages表中最后一条消息的ID
    json.put("target_id", "TEXT");// collocutorID
    json.put("offline_total", "INTEGER");// 离线消息总条数
    json.put("last_message_content", "TEXT");// 会话中最后一条会话内容
    json.put("last_message_time", "DATE");
    json.put("last_message_type", "INTEGER");//最后收到的信息内容是什么
    json.put("last_message_status", "INTEGER");//消息状态
    json.put("last_message_id", "TEXT");
    tables.put("kt_stranger_conversation", json);

    // Rows here are keyed by temp_msg_id; markDownloaded sets message_download to 1.
    json = new HashMap<String, String>();
    json.put("temp_msg_id", "TEXT");
    json.put("message_userid", "TEXT");
    json.put("message_download", "INTEGER");
    tables.put("kt_stranger_message_meta", json);

    json = new HashMap<String, String>();
    json.put("user_ids", "TEXT");//黑名单
    json.put("last_update_time", "DATE");
    tables.put("kt_blacklist", json);

    DbHelper.createTables(db, tables);
  }

  /**
   * With the version fixed at 1 this has nothing to migrate.
   */
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  }

  public void insertMessage(KTChatMessage message) {
    SQLiteDatabase dbhelper = this.getWritableDatabase();

    // The row id returned by insert is cast to int and kept as recordId, so later updates and
    // removals by db_id reach this row; the notification runs after the id is set.
    message.recordId = (int) dbhelper.insert("kt_messages", null,
        message.toContentValues(null, null));

    MessageHelper.notifyMessageInserted(message);
  }

  public List<KTChatMessage> getMessagesByStatus(String senderId, String status) {
    List<KTChatMessage> result = new ArrayList<KTChatMessage>();

    SQLiteDatabase db = this.getReadableDatabase();
    Cursor cursor;

    // A null senderId matches messages from every sender; status is bound as a string argument.
    if (senderId != null) {
      cursor = db.query("kt_messages", null, "status = ? and sender_id = ? and is_deleted = 0", new String[]{
          status, senderId}, null, null, null, null);
    } else {
      cursor = db.query("kt_messages", null, "status = ? and is_deleted = 0", new String[]{status},
          null, null, null, null);
    }

    // Each matching row becomes a new message; with no match the list is empty, not null.
    while (cursor.moveToNext()) {
      KTChatMessage message = new KTChatMessage();
      message.fromCursor(cursor);
      result.add(message);
    }
    cursor.close();

    return result;
  }

  public void updateMessage(KTChatMessage message, List<String> additionalModified,
                            List<String> additionalRemoved) {
    SQLiteDatabase db = this.getWritableDatabase();

    ContentValues values = message.toContentValues(additionalModified, additionalRemoved);
    // recordId 0 means no db_id is known, so msg_id is used instead; when both are missing nothing
    // is written.
    if (message.recordId != 0) {
      db.update("kt_messages", values, "db_id=?",
          new String[]{String.valueOf(message.recordId)});
    } else if (message.messageId != null) {
      db.update("kt_messages", values, "msg_id=?", new String[]{message.messageId});
    }
  }

  public void deleteSenderMessages(String userId) {
    SQLiteDatabase db = this.getWritableDatabase();
    ContentValues values = new ContentValues();
    values.put("is_deleted", 1);
    // Soft-deletes every message the user sent or received and sets nextPageId to -1; no listener
    // is notified here.
    values.put("nextPageId", -1);

    db.update("kt_messages", values, " (sender_id = ? OR receiver_id = ?)", new String[]{
        userId, userId});
  }

  public void removeMessage(KTChatMessage message, boolean clear) {
    SQLiteDatabase db = this.getWritableDatabase();

    KTChat.messageUserId(message);

    // clear removes the row for good; otherwise the row stays with is_deleted 1. Both match only
    // on recordId, so the message must carry its db_id.
    if (clear) {
      db.delete("kt_messages", "db_id = ? ", new String[]{String.valueOf(message.recordId)});
    } else {
      ContentValues values = new ContentValues();
      values.put("is_deleted", 1);
      db.update("kt_messages", values, " db_id = ? ",
          new String[]{String.valueOf(message.recordId)});
    }

    // Listeners are notified after the row change and are given the open database.
    MessageHelper.notifyMessageRemoved(message, db);
  }

  // 从数据库拉取消息
  public List<JSONObject> loadChatHistory(int dbId, String targetId) {
    SQLiteDatabase db = this.getWritableDatabase();

    ArrayList<JSONObject> chatList = new ArrayList<JSONObject>();

    // Without a logged-in user id no query runs and an empty list is returned.
    String myId = null;
    if (LoginManager.getLoginUser() != null)
      myId = LoginManager.getLoginUser().userId;
    if (myId == null) {
      return chatList;
    }
    Cursor cursor = null;

    // Reads a window of one conversation around dbId: part a takes up to 6 rows with db_id >=
    // dbId, the closest first, and part b up to 5 rows below it. For dbId 100 with rows 90 to 110
    // that gives 100 to 105 and 95 to 99. The union merges both sets into at most 11 rows. The
    // arguments repeat myId, targetId for both directions of each half.
    cursor = db.rawQuery(
        "select * from (select * from ( select * from kt_messages where ((receiver_id=? and sender_id=?) or (sender_id=? and receiver_id=?)) and db_id>=? order by db_id asc limit 6 ) order by db_id desc) as a union "
            + "select * from (select * from ( select * from kt_messages where ((receiver_id=? and sender_id=?) or (sender_id=? and receiver_id=?)) and db_id<? order by db_id desc limit 5 ) order by db_id desc) as b",
        new String[]{myId, targetId, myId, targetId, String.valueOf(dbId), myId, targetId, myId, targetId, String.valueOf(dbId)});
    if (cursor != null) {
      while (cursor.moveToNext()) {
        readMessageJson(chatList, cursor);
      }
    }
    cursor.close();
    return chatList;
  }


  /**
   * Appends one JSON object per row; any exception, such as a failed number parse, is printed and
   * that row is skipped.
   */
  public void readMessageJson(List<JSONObject> msgsJson, Cursor cursor) {
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("id", cursor.getString(cursor.getColumnIndex("msg_id")));

      // If the logged-in user sent the row both ids come from the row; otherwise receiver_id is
      // set to the logged-in user id parsed as Integer, or 0.
      if (LoginManager.getLoginUser() != null
          && LoginManager.getLoginUser().userId.equals(String.valueOf(cursor.getInt(cursor.getColumnIndex("sender_id"))))) {
        jsonObject.put("sender_id", cursor.getInt(cursor
            .getColumnIndex("sender_id")));
        jsonObject.put("receiver_id", cursor.getInt(cursor
            .getColumnIndex("receiver_id")));
      } else {
        jsonObject.put("sender_id", cursor.getInt(cursor
            .getColumnIndex("sender_id")));
        jsonObject.put("receiver_id", LoginManager.isLoggedIn() ? Integer.valueOf(LoginManager.getLoginUser().userId) : 0);
      }
      // date and type are read as text and parsed, so a null or non-numeric value throws and drops
      // the row.
      jsonObject.put("time", Long.valueOf(cursor.getString(cursor
          .getColumnIndex("date"))));
      jsonObject.put("type", Integer.valueOf(cursor.getString(cursor
          .getColumnIndex("type"))));
      int type = cursor.getInt(cursor.getColumnIndex("type"));

      // Content comes from text for type 1 and from extra_data for types 2 and 10; other types get
      // no content key.
      if (type == 1) {
        jsonObject.put("content", cursor.getString(cursor
            .getColumnIndex("text")));
      } else if (type == 2) {
        jsonObject.put("content", cursor.getString(cursor
            .getColumnIndex("extra_data")));
      } else if (type == 10) {
        jsonObject.put("content", cursor.getString(cursor
            .getColumnIndex("extra_data")));
      }

      msgsJson.add(jsonObject);
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * Writes value to isreport for the single row with this db_id.
   */
  public void setReportStatus(int dbId, int value) {
    SQLiteDatabase db = this.getWritableDatabase();
    ContentValues values = new ContentValues();
    values.put("isreport", value);
    db.update("kt_messages", values, "db_id=?", new String[]{String.valueOf(dbId)});
  }

  public boolean hasMessage(KTChatMessage message) {
    Cursor cursor;
    boolean hasMessage = false;
    // Without a messageId the result is false; with one, soft-deleted rows also count as present.
    if (message.messageId != null) {
      cursor = this.getReadableDatabase().query("kt_messages", null, "msg_id =?", new String[]{message.messageId}, null, null, null, null);
      hasMessage = cursor.moveToNext();
      cursor.close();
    }
    return hasMessage;
  }

  public void markDownloaded(String tempId) {
    SQLiteDatabase db = this.getWritableDatabase();
    ContentValues values = new ContentValues();
    values.put("message_download", 1);
    db.update("kt_stranger_message_meta", values, " temp_msg_id = ?", new String[]{tempId});
  }

  /**
   * Placeholders in whereClause and values in args are appended in the same order, so the nth '?'
   * binds the nth arg. selectMessages and selectMessage read orderClause directly.
   */
  public static class WhereBuilder {

    final StringBuffer whereClause = new StringBuffer();
    /**
     * Values of any type are kept and turned into strings with toString in getSelectionArgs.
     */
    final List args = new ArrayList();
    String orderClause;

    public WhereBuilder() {
    }

    public WhereBuilder(String columnName, Object columnValue) {
      appendCondition(columnName, columnValue, "=", "");
    }

    public String getSelection() {
      return whereClause.toString();
    }

    /**
     * Returns null when no args were added, otherwise each value as a string, e.g. Long 5 becomes
     * "5".
     */
    public String[] getSelectionArgs() {
      String[] result = null;
      if (!args.isEmpty()) {
        result = new String[args.size()];
        for (int i = 0; i < result.length; i++) {
          result[i] = args.get(i).toString();
        }
      }

      return result;
    }

    private void appendCondition(String columnName, Object columnValue, String operator,
                                 String linker) {
      // A null name or value adds neither text nor arg, keeping placeholders and args aligned; the
      // linker is only written after an earlier condition.
      if (columnValue != null && columnName != null) {
        if (whereClause.length() > 0) {
          whereClause.append(linker);
        }
        whereClause.append(columnName).append(operator).append('?');

        args.add(columnValue);
      }
    }

    public WhereBuilder and(String columnName, Object columnValue) {
      appendCondition(columnName, columnValue, "=", " AND ");
      return this;
    }

    public WhereBuilder or(String columnName, Object columnValue) {
      appendCondition(columnName, columnValue, "=", " OR ");
      return this;
    }

    /**
     * e.g. andBetween("date", 10, 20, true) gives "(date>=? AND date<=?)" with args 10 and 20;
     * false drops both '='.
     */
    public WhereBuilder andBetween(String columnName, long min, long max, boolean inclusive) {
      if (whereClause.length() > 0) {
        whereClause.append(" AND ");
      }

      whereClause.append('(');
      whereClause.append(columnName).append('>').append(inclusive ? '=' : "").append('?');
      whereClause.append(" AND ");
      whereClause.append(columnName).append('<').append(inclusive ? '=' : "").append('?');
      whereClause.append(')');

      args.add(min);
      args.add(max);

      return this;
    }

    /**
     * The first value joins with no linker right after '(' and later ones through or. After
     * "status=?", andIn("type", 1, 2) gives "status=? AND (type=? OR type=?)". With no values only
     * "()" is appended.
     */
    public WhereBuilder andIn(String columnName, Object... values) {
      if (whereClause.length() > 0) {
        whereClause.append(" AND ");
      }
      whereClause.append('(');

      if (values.length > 0) {
        appendCondition(columnName, values[0], "=", "");
      }

      if (values.length > 1) {
        for (int i = 1, len = values.length; i < len; i++) {
          or(columnName, values[i]);
        }
      }
      whereClause.append(')');

      return this;
    }

    /**
     * Builds the same grouped OR list as andIn and joins it to earlier conditions with AND; it
     * takes an array instead of varargs.
     */
    public WhereBuilder orIn(String columnName, Object[] values) {
      if (whereClause.length() > 0) {
        whereClause.append(" AND ");
      }
      whereClause.append('(');

      if (values.length > 0) {
        appendCondition(columnName, values[0], "=", "");
      }

      if (values.length > 1) {
        for (int i = 1, len = values.length; i < len; i++) {
          or(columnName, values[i]);
        }
      }
      whereClause.append(')');

      return this;
    }

    public WhereBuilder orderBy(String columnName, boolean descend) {
      // Each call replaces any earlier order; descend adds " DESC".
      orderClause = columnName;
      if (descend) {
        orderClause += " DESC";
      }
      return this;
    }

    /**
     * Compares one value with several columns, e.g. andAnyEquals(id, "sender_id", "receiver_id")
     * gives "(sender_id=? OR receiver_id=?)" with id bound twice.
     */
    public WhereBuilder andAnyEquals(Object value, String... columnNames) {
      if (whereClause.length() > 0) {
        whereClause.append(" AND ");
      }
      whereClause.append('(');

      if (columnNames.length > 0) {
        appendCondition(columnNames[0], value, "=", "");
      }

      if (columnNames.length > 1) {
        for (int i = 1, len = columnNames.length; i < len; i++) {
          or(columnNames[i], value);
        }
      }
      whereClause.append(')');

      return this;
    }
  }

  public List<KTChatMessage> selectMessages(WhereBuilder where) {
    SQLiteDatabase db = this.getReadableDatabase();

    Cursor cursor = db.query("kt_messages", null, where.getSelection(), where.getSelectionArgs(),
        null, null, where.orderClause, null);
    // Stays null when no row matches, so callers get null instead of an empty list.
    List<KTChatMessage> messages = null;

    while (cursor.moveToNext()) {
      if (messages == null) {
        messages = new ArrayList<KTChatMessage>();
      }

      KTChatMessage message = new KTChatMessage();
      message.fromCursor(cursor);
      messages.add(message);
    }
    cursor.close();

    return messages;
  }

  public KTChatMessage selectMessage(WhereBuilder where) {
    SQLiteDatabase db = this.getReadableDatabase();

    Cursor cursor = db.query("kt_messages", null, where.getSelection(), where.getSelectionArgs(),
        null, null, where.orderClause, null);
    KTChatMessage message = null;

    // Only the first row is read, the first by orderClause if set; null when nothing matches.
    if (cursor.moveToNext()) {
      message = new KTChatMessage();
      message.fromCursor(cursor);
    }
    cursor.close();

    return message;
  }

  public void deleteMessages(WhereBuilder where) {
    SQLiteDatabase db = this.getWritableDatabase();

    // Rows are deleted outright, not flagged through is_deleted.
    db.delete("kt_messages", where.getSelection(), where.getSelectionArgs());
  }

  public void updateMessages(WhereBuilder where, ContentValues values) {
    SQLiteDatabase db = this.getWritableDatabase();

    db.update("kt_messages", values, where.getSelection(), where.getSelectionArgs());
  }

  public void trimOldMessages() {
    SQLiteDatabase db = this.getWritableDatabase();


    // 只保留和最近联系人的200条消息
    // 只保留陌生人的500条消息
    final Cursor cursor = db.query(true, "kt_conversations", new String[]{"target_id"}, null, null,
        null, null, null, null);
    // For each distinct target_id in kt_conversations, counts non-stranger messages sent by or to
    // it and deletes the oldest by date beyond 200. E.g. 230 rows means the oldest 30 are deleted.
    while (cursor.moveToNext()) {
      String targetId = cursor.getString(cursor.getColumnIndex("target_id"));
      Cursor cur = db.query("kt_messages", null, " is_stranger = 0 and (sender_id = ? OR receiver_id = ?)", new String[]{
          targetId, targetId}, null, null, null);
      // moveToNext only checks that some row exists; the count comes from getCount.
      if (cur.moveToNext()) {
        int count = cur.getCount();
        if (count > 200) {
          count -= 200;
          db.delete(
              "kt_messages",
              "db_id in (select db_id from kt_messages where is_stranger = 0 AND (sender_id = ? OR receiver_id = ?) order by date limit ?)",
              new String[]{targetId, targetId, String.valueOf(count)});
        }
      }
      cur.close();
    }
    cursor.close();

    // Stranger messages are capped together at 500, not per contact: 520 rows means the 20 oldest
    // by date are deleted.
    final Cursor cur = db.query("kt_messages", null, " is_stranger = 1 ", null, null, null, null);
    if (cur.moveToNext()) {
      int count = cur.getCount();
      if (count > 500) {
        count -= 500;
        db.delete("kt_messages",
            "db_id in (select db_id from kt_messages where is_stranger = 1 order by date limit ?)",
            new String[]{String.valueOf(count)});
      }
    }
    cur.close();
  }

  public void markTimedOutMessages() {
    SQLiteDatabase db = this.getWritableDatabase();
    ContentValues values = new ContentValues();
    // Every row whose status is 3 is set to status 5 in a single update.
    values.put("status", 5);
    db.update("kt_messages", values, " status = ?", new String[]{String.valueOf(3)});
  }

}
