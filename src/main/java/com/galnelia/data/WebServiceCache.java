/*
 * Caches raw web-service response strings in a private SQLite file, webservice_cache.db in the
 * app's files directory, with one table per screen (home, game center, mine) whose rows map a
 * method name to its last response. Each save method creates and seeds its table on first use,
 * then overwrites the matching row; loadResponse reads a row back from any of these tables. Every
 * call opens and closes its own database connection, so no handle is shared between calls.
 */
package com.galnelia.data;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class WebServiceCache {

    /**
     * Stores only under the three method names seeded below; any other key updates no row and is
     * silently dropped. A null response is stored as the text null, because String.valueOf turns a
     * null reference into that string.
     */
    public static void saveHomeResponse(Activity activity, String key, String response) {
        SQLiteDatabase myDB = activity.openOrCreateDatabase(activity.getFilesDir().getPath()+"/webservice_cache.db", Activity.MODE_PRIVATE, null);
        // count(*) always yields exactly one row, so moveToNext succeeds and getInt(0) is 0 when
        // the table is absent and 1 when it exists.
        Cursor result = myDB.rawQuery("select count(*) from sqlite_master where type = 'table' and name ='asyx_home_webservice'", null);
        if (result.moveToNext()) {
            if (result.getInt(0) == 0) {
                myDB.execSQL("create table asyx_home_webservice(_id integer primary key autoincrement,methodname text,networkdata text)");
                // Seeded rows hold the marker value_null, which NavigationManager.showMineFragment
                // treats as no cached data.
                myDB.execSQL("insert into asyx_home_webservice(methodname,networkdata) values('getHomeRollADData','value_null')");
                myDB.execSQL("insert into asyx_home_webservice(methodname,networkdata) values('getHomeGameNoticeData','value_null')");
                myDB.execSQL("insert into asyx_home_webservice(methodname,networkdata) values('getHomeHotGameData','value_null')");
            }
            myDB.execSQL("update asyx_home_webservice set networkdata = ? where methodname = ?",
                    new Object[]{String.valueOf(response), String.valueOf(key)});
        }
        result.close();
        myDB.close();
    }

    /**
     * Same create, seed and update sequence as saveHomeResponse, but for the game-center table;
     * getHomeRollADData is seeded here too, and this copy is kept apart from the home table's row.
     */
    public static void saveGameCenterResponse(Activity activity, String key, String response) {
        SQLiteDatabase myDB = activity.openOrCreateDatabase(activity.getFilesDir().getPath()+"/webservice_cache.db", Activity.MODE_PRIVATE, null);
        Cursor result = myDB.rawQuery("select count(*) from sqlite_master where type = 'table' and name ='asyx_game_center_webservice'", null);
        if (result.moveToNext()) {
            if (result.getInt(0) == 0) {
                myDB.execSQL("create table asyx_game_center_webservice(_id integer primary key autoincrement,methodname text,networkdata text)");
                myDB.execSQL("insert into asyx_game_center_webservice(methodname,networkdata) values('getHomeRollADData','value_null')");
                myDB.execSQL("insert into asyx_game_center_webservice(methodname,networkdata) values('getGameTypeMethodName','value_null')");
                myDB.execSQL("insert into asyx_game_center_webservice(methodname,networkdata) values('getAllGameListMethodName','value_null')");
            }
            myDB.execSQL("update asyx_game_center_webservice set networkdata = ? where methodname = ?",
                    new Object[]{String.valueOf(response), String.valueOf(key)});
        }
        result.close();
        myDB.close();
    }

    /**
     * The mine table holds a single row, so getUserMessageMethodName is the only key this method
     * can store.
     */
    public static void saveMineResponse(Activity activity, String key, String response) {
        SQLiteDatabase myDB = activity.openOrCreateDatabase(activity.getFilesDir().getPath()+"/webservice_cache.db", Activity.MODE_PRIVATE, null);
        Cursor result = myDB.rawQuery("select count(*) from sqlite_master where type = 'table' and name ='asyx_mine_webservice'", null);
        if (result.moveToNext()) {
            if (result.getInt(0) == 0) {
                myDB.execSQL("create table asyx_mine_webservice(_id integer primary key autoincrement,methodname text,networkdata text)");
                myDB.execSQL("insert into asyx_mine_webservice(methodname,networkdata) values('getUserMessageMethodName','value_null')");
            }
            myDB.execSQL("update asyx_mine_webservice set networkdata = ? where methodname = ?",
                    new Object[]{String.valueOf(response), String.valueOf(key)});
        }
        result.close();
        myDB.close();
    }

    /**
     * Returns null when the table does not exist or has no row for key, and value_null when the
     * row was seeded but never saved. For example, loading getUserMessageMethodName before any
     * saveMineResponse call returns null because the mine table has not been created yet. Opening
     * also creates the database file if it is absent.
     */
    public static String loadResponse(Activity activity, String tableName, String key) {
        String response = null;
        SQLiteDatabase myDB = activity.openOrCreateDatabase(activity.getFilesDir().getPath()+"/webservice_cache.db", Activity.MODE_PRIVATE, null);
        Cursor result = myDB.rawQuery("select count(*) from sqlite_master where type = 'table' and name = ?",
                new String[]{String.valueOf(tableName)});

        // the table name is only used in the query below once it is known to exist
        if (result.moveToNext() && result.getInt(0) > 0) {
            // SQL placeholders bind values only, never identifiers, so tableName is concatenated
            // into the text while key stays bound.
            Cursor cachedResponse = myDB.rawQuery("select networkdata from " + tableName + " where methodname = ?",
                    new String[]{String.valueOf(key)});
            if (cachedResponse.moveToNext()) {
                response = cachedResponse.getString(0);
            }
            cachedResponse.close();
        }
        result.close();
        myDB.close();
        return response;
    }
}
