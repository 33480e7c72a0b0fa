/*
 * Keeps the SQLite schema and row copying for the app's local history data. createTables turns a
 * map of table names to column-name/type pairs into CREATE TABLE IF NOT EXISTS statements.
 * createOpenHelper returns an open helper whose onCreate builds five default tables through
 * createTables. replaceRows and loadRows move whole lists of DbEntity objects into and out of a
 * named table: each entity supplies its own ContentValues when written and fills itself from a
 * cursor row when read.
 */
package com.elmetia.support;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanvotec.util.KTLog;
import com.elmetia.model.DbEntity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * SqliteDatabase meta information keeper and maintain helper
 *
 */
public class DbHelper {

    /**
     * Abstract, so subclasses must supply onCreate and onUpgrade; createOpenHelper does this
     * through an anonymous subclass.
     */
    public abstract static class DbOpenHelper extends SQLiteOpenHelper {

        public DbOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                int version) {
            super(context, name, factory, version);
        }

        public DbOpenHelper(Context context) {
            // Every helper built this way opens the "_elmetia.db" file at schema version 2.
            this(context, "_elmetia.db", null, 2);
        }

    }

    /**
     * Builds one statement per table, and IF NOT EXISTS lets it run against a database that
     * already has the table. For {recent_searched_topics: {keyword: TEXT}} the SQL is "CREATE
     * TABLE IF NOT EXISTS recent_searched_topics (keyword TEXT);". Table and column order follow
     * the maps' iteration order, so with HashMap inputs that order is not fixed. A null map does
     * nothing.
     */
    public static void createTables(SQLiteDatabase db,
            Map<String, Map<String, String>> tables) {
        if (tables == null) {
            return;
        }
        for (String tableName : tables.keySet()) {
            StringBuilder createSql = new StringBuilder();
            createSql.append("CREATE TABLE IF NOT EXISTS ");
            createSql.append(tableName).append(' ');
            Map<String, String> columns = tables.get(tableName);
            createSql.append('(');
            Iterator<String> iterator = columns.keySet().iterator();
            while (iterator.hasNext()) {
                String columnName = iterator.next();
                createSql.append(columnName).append(' ');
                createSql.append(columns.get(columnName));
                // Adds a comma only between columns, so the last column has none before the
                // closing parenthesis.
                if (iterator.hasNext()) {
                    createSql.append(',');
                }
            }
            createSql.append(')').append(';');
            db.execSQL(createSql.toString());
        }
    }

    public static DbOpenHelper createOpenHelper(Context context) {
        return new DbOpenHelper(context) {

            // Every column is TEXT except influence_points, which is INT. No column has a key or
            // constraint, so the schema itself accepts duplicate ids.
            public void createDefaultTables(SQLiteDatabase db) {
                // create tables
                Map<String, Map<String, String>> tables = new HashMap<String, Map<String, String>>();
                Map<String, String> columns = new HashMap<String, String>();
                columns.put("id", "TEXT");
                columns.put("title", "TEXT");
                columns.put("content", "TEXT");
                columns.put("image", "TEXT");
                columns.put("video", "TEXT");
                columns.put("creator_nickname", "TEXT");
                columns.put("creator_avatar", "TEXT");
                columns.put("creator_userid", "TEXT");
                tables.put("recent_viewed_topics", columns);
                
                // Each table needs a fresh map. Reusing the previous one would add these columns
                // to the table already stored under the earlier name.
                columns = new HashMap<String, String>();
                columns.put("id", "TEXT");
                columns.put("nickname", "TEXT");
                columns.put("gender", "TEXT");
                columns.put("headurl", "TEXT");
                columns.put("influence_points", "INT");
                tables.put("recent_viewed_users", columns);

                columns = new HashMap<String, String>();
                columns.put("keyword", "TEXT");
                tables.put("recent_searched_topics", columns);

                columns = new HashMap<String, String>();
                columns.put("keyword", "TEXT");
                tables.put("recent_searched_users", columns);

                columns = new HashMap<String, String>();
                columns.put("keyword_inbox", "TEXT");
                tables.put("table_newest_inbox_info", columns);
                
                DbHelper.createTables(db, tables);
            }

            @Override
            public void onCreate(SQLiteDatabase db) {
                createDefaultTables(db);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion,
                    int newVersion) {
                // Only an upgrade whose target version is 1 creates the default tables. Every
                // other target, including the 2 that the default constructor passes, leaves the
                // schema untouched here.
                switch (newVersion) {
                case 1:
                    createDefaultTables(db);
                    break;

                default:
                    break;
                }
            }
        };
    }

    /**
     * Clears the whole table before inserting, so afterwards the table holds only the list's
     * DbEntity items; a null or empty list just empties it. Items that are not DbEntity are
     * skipped. A non-positive row id from insert is only logged and is not reported to the caller.
     */
    public static void replaceRows(SQLiteDatabase db, String tableName,
            List items) {
        if (items == null || items.isEmpty()) {
            db.delete(tableName, null, null);
            return;
        }

        db.delete(tableName, null, null);
        for (Object item : items) {
            if (item instanceof DbEntity) {
                DbEntity dbEntity = (DbEntity) item;

                long result = db.insert(tableName, null, dbEntity.toContentValues());
                if (result <= 0) {
                    KTLog.d("DB", "save item failed: " + item);
                }
            }
        }
    }

    /**
     * Clears realObjs first, so afterwards it holds only rows from this read. realCls must be a
     * DbEntity type with an accessible no-argument constructor; each row gets a new instance
     * filled by loadFromCursor. If realCls is not a DbEntity type, no rows are read and the list
     * stays empty.
     */
    public static void loadRows(SQLiteDatabase db, String tableName,
            List realObjs, Class realCls) {
        realObjs.clear();
        Cursor cursor = db.query(tableName, null, null, null, null, null, null);
        if (cursor != null && DbEntity.class.isAssignableFrom(realCls)) {
            try {
                while (cursor.moveToNext()) {
                    DbEntity realObj = (DbEntity) realCls.newInstance();
                    realObj.loadFromCursor(cursor);
                    realObjs.add(realObj);
                }
            } catch (Exception e) {
                // stop reading; rows loaded so far are kept
            }
            cursor.close();
        }
    }
}
