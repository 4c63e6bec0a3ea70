/*
 * Keeps the user's favorite works in the favorite_works SQLite table and maps rows to FavoriteWork
 * objects. A favorite enters either from a TrendingWork, stored under that work's own id, or from
 * an existing image, stored under a newly chosen negative id. Because the ids are shared with
 * trending works, insertFavoriteWork, isInFavorites and the delete overloads all key on that same
 * id. A second insert of the same trending work hands back the row already stored. The database
 * field stays null until open() runs, so open() must come before any other call.
 */
package com.meldelia.bharatiya_janata_party_election_tool.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import com.meldelia.bharatiya_janata_party_election_tool.controllers.HashtagManager;
import com.meldelia.bharatiya_janata_party_election_tool.models.FavoriteWork;
import com.meldelia.bharatiya_janata_party_election_tool.models.TrendingWork;
import com.meldelia.bharatiya_janata_party_election_tool.utils.CustomFontLanguage;
import com.meldelia.boilerplate.utils.FbbUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteWorksDataSource {

    private SQLiteDatabase database;
    private DatabaseOpenHelper dbHelper;

    public FavoriteWorksDataSource(Context context) {
        dbHelper = new DatabaseOpenHelper(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }


    public static final class TABLE {
        public static final String TABLE_NAME = "favorite_works";

        public static final class Columns {
            public static final String ID = "id";
            public static final String UNIQUE_ID = "unique_id";
            public static final String CAPTION = "caption";
            public static final String CAPTION_LANGUAGE = "caption_language";
            public static final String NUMBER_OF_FAVORITES = "number_of_favorites";
            public static final String ORIGINAL_IMAGE = "original_image";
            public static final String THUMBNAIL_IMAGE = "thumbnail_image";
            public static final String HASHTAGS = "hashtags";
            public static final String _CREATION_TIMESTAMP = "_creation_timestamp";
        }


        /**
         * Unlike exported_editor_images, id has no autoincrement, so each insert here supplies its
         * own id. The columns number_of_favorites, original_image and thumbnail_image are not
         * null, and number_of_favorites has no default, so every insert must set them; both insert
         * methods do.
         */
        public static String getCreateTableSql() {
            return "create table " + TABLE_NAME + " (" +
                    " " + Columns.ID + " integer primary key" +
                    " , " + Columns._CREATION_TIMESTAMP + " integer" +
                    " , " + Columns.UNIQUE_ID + " text not null" +
                    " ,  " + Columns.CAPTION + " text null" +
                    " ,  " + Columns.CAPTION_LANGUAGE + " text null" +
                    " ,  " + Columns.NUMBER_OF_FAVORITES + " integer not null" +
                    " ,  " + Columns.ORIGINAL_IMAGE + " text not null" +
                    " ,  " + Columns.THUMBNAIL_IMAGE + " text not null" +
                    " ,  " + Columns.HASHTAGS + " text null" +
                    " ); " +
                    " ";
        }

        /**
         * Projection for every query here except the min(id) lookup; FavoriteWork.from reads
         * cursors built with it.
         */
        public static final String[] allColumns = {
                Columns.ID,
                Columns.UNIQUE_ID,
                Columns.CAPTION,
                Columns.CAPTION_LANGUAGE,
                Columns.NUMBER_OF_FAVORITES,
                Columns.ORIGINAL_IMAGE,
                Columns.THUMBNAIL_IMAGE,
                Columns.HASHTAGS
        };

    }


    /**
     * The id is taken below all stored ids and below zero, so it never meets a trending work's id;
     * a null image object throws here and the method returns false without inserting.
     */
    public boolean insertFavoriteWorkForExistingImage(String uniqueId, JSONObject originalImage, JSONObject thumbnailImage) {
        boolean favoriteInserted = true;
        try {

            // Populate details of FavoriteWork
            ContentValues values = new ContentValues();
            // Worked example of the id choice: stored ids {-3, 5} give min -3 and a new id of -4,
            // while stored ids {5, 12} give min(5, 0) - 1 = -1. Each call moves one below the
            // lowest negative id.
            Cursor minCursor = database.rawQuery("select min(" + TABLE.Columns.ID + ") from " + TABLE.TABLE_NAME, null);
            minCursor.moveToFirst();
            long newId = Math.min(minCursor.getLong(0), 0) - 1;
            minCursor.close();
            values.put(TABLE.Columns.ID, newId);
            values.put(TABLE.Columns.UNIQUE_ID, uniqueId);
            values.put(TABLE.Columns.CAPTION, "");
            values.put(TABLE.Columns.CAPTION_LANGUAGE, CustomFontLanguage.getLocaleLanguage().toString());
            values.put(TABLE.Columns.ORIGINAL_IMAGE, originalImage.toString());
            values.put(TABLE.Columns.THUMBNAIL_IMAGE, thumbnailImage.toString());
            values.put(TABLE.Columns.NUMBER_OF_FAVORITES, 0);
            values.put(TABLE.Columns.HASHTAGS, "");

            // Insert FavoriteWork data into db
            long favoriteId = database.insert(TABLE.TABLE_NAME, null, values);
            log("FavoriteWork added with id: " + favoriteId);

        } catch (Exception e) {
            favoriteInserted = false;
        }


        return favoriteInserted;
    }

    /**
     * Returns the FavoriteWork read back after the insert, or null if FavoriteWork.from throws a
     * JSONException. On a constraint failure, such as the id already being present, it returns the
     * row already stored under trendingWork.getId(). Other exceptions are not caught and reach the
     * caller.
     */
    public FavoriteWork insertFavoriteWork(TrendingWork trendingWork) {

        try {

            // Populate details of FavoriteWork from the TrendingWork
            ContentValues values = new ContentValues();
            // Reusing the trending work's id is what lets isInFavorites and
            // deleteFavoriteWork(TrendingWork) find this row by that id.
            values.put(TABLE.Columns.ID, trendingWork.getId());
            values.put(TABLE.Columns.UNIQUE_ID, trendingWork.getUniqueId());
            values.put(TABLE.Columns.CAPTION, trendingWork.getCaption());
            values.put(TABLE.Columns.CAPTION_LANGUAGE, trendingWork.getCaptionLanguage().toString());
            values.put(TABLE.Columns.ORIGINAL_IMAGE, trendingWork.getOriginalImageJsonObject().toString());
            values.put(TABLE.Columns.THUMBNAIL_IMAGE, trendingWork.getThumbnailImageJsonObject().toString());
            values.put(TABLE.Columns.NUMBER_OF_FAVORITES, trendingWork.getNumberOfFavorites());
            values.put(TABLE.Columns.HASHTAGS, HashtagManager.toCsvString(trendingWork.getHashtags()));

            // Insert FavoriteWork data into db
            long favoriteId = database.insertOrThrow(TABLE.TABLE_NAME, null, values);

            // insertOrThrow throws on a duplicate id instead of returning -1, so a row exists here.
            Cursor cursor = database.query(TABLE.TABLE_NAME, TABLE.allColumns, TABLE.Columns.ID + " = " + favoriteId, null, null, null, null);
            cursor.moveToFirst();
            FavoriteWork newFavoriteWork = null;
            try {
                newFavoriteWork = FavoriteWork.from(cursor);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            cursor.close();
            log("FavoriteWork added with id: " + favoriteId);

            return newFavoriteWork;

        } catch (SQLiteConstraintException e) {
            return getFavoriteWorkFromId(trendingWork.getId());
        }
    }

    /**
     * id is the primary key, so count is 0 or 1 and the result tells whether that id is stored.
     */
    public boolean isInFavorites(long favoriteWorkId) {
        Cursor cursor = database.query(TABLE.TABLE_NAME, TABLE.allColumns, TABLE.Columns.ID + " = " + favoriteWorkId, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();

        return count > 0;
    }

    /**
     * Returns null when FavoriteWork.from throws a JSONException; insertFavoriteWork also calls it
     * to fetch the existing row after a duplicate insert.
     */
    public FavoriteWork getFavoriteWorkFromId(long favoriteWorkId) {
        Cursor cursor = database.query(TABLE.TABLE_NAME, TABLE.allColumns, TABLE.Columns.ID + " = " + favoriteWorkId, null, null, null, null);
        cursor.moveToFirst();
        FavoriteWork favoriteWork = null;
        try {
            favoriteWork = FavoriteWork.from(cursor);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        cursor.close();
        log("FavoriteWork returning with id: " + favoriteWorkId + " -- " + favoriteWork);
        return favoriteWork;
    }

    public FavoriteWork getFavoriteWorkFromUniqueId(String uniqueId) {
        // uniqueId is bound as an argument, and String.valueOf turns a null uniqueId into the text
        // "null", which is then searched for. unique_id is not declared unique, so only the first
        // row of the cursor is mapped.
        Cursor cursor = database.query(TABLE.TABLE_NAME, TABLE.allColumns, TABLE.Columns.UNIQUE_ID + " = ?", new String[]{String.valueOf(uniqueId)}, null, null, null);
        cursor.moveToFirst();
        FavoriteWork favoriteWork = null;
        try {
            favoriteWork = FavoriteWork.from(cursor);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        cursor.close();
        log("FavoriteWork returning with uniqueId: " + uniqueId + " -- " + favoriteWork);
        return favoriteWork;
    }

    public void deleteAllFavoriteWorks() {
        // A null where clause deletes every favorite.
        database.delete(TABLE.TABLE_NAME, null, null);
    }

    public void deleteFavoriteWork(long favoriteWorkId) {
        log("FavoriteWork deleted with id: " + favoriteWorkId);
        database.delete(TABLE.TABLE_NAME, TABLE.Columns.ID
                + " = " + favoriteWorkId, null);
    }

    /**
     * A favorite made from a trending work shares that work's id, so deleting by
     * trendingWork.getId() removes it.
     */
    public void deleteFavoriteWork(TrendingWork trendingWork) {
        deleteFavoriteWork(trendingWork.getId());
    }

    public void deleteFavoriteWork(FavoriteWork favoriteWork) {
        deleteFavoriteWork(favoriteWork.getId());
    }


    /**
     * Updates by a bound unique_id, so every row with that value changes; no FavoriteWork object
     * is touched.
     */
    public void updateNumberOfFavorites(String trendingWorkUniqueId, int numberOfFavorites) {
        ContentValues values = new ContentValues();
        values.put(TABLE.Columns.NUMBER_OF_FAVORITES, numberOfFavorites);
        database.update(TABLE.TABLE_NAME, values, TABLE.Columns.UNIQUE_ID + " = ?", new String[]{String.valueOf(trendingWorkUniqueId)});
    }

    public ArrayList<FavoriteWork> getAllFavoriteWorks() {
        ArrayList<FavoriteWork> favoriteWorks = new ArrayList<>();
        // Highest id first: favorites with nonnegative ids come before those from existing images.
        // Among the negative ids, the most recently allocated is the lowest and so comes last.
        // Rows where from throws a JSONException are skipped.
        Cursor cursor = database.query(TABLE.TABLE_NAME, TABLE.allColumns, null, null, null, null, TABLE.Columns.ID + " desc");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {

            try {
                FavoriteWork favoriteWork = FavoriteWork.from(cursor);
                favoriteWorks.add(favoriteWork);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            cursor.moveToNext();
        }
        cursor.close();
        log("Returning all FavoriteWorks : : " + favoriteWorks.size());
        return favoriteWorks;
    }


    /**
     * All logging from this class goes through FbbUtils.log under this fixed tag.
     */
    public static void log(String data) {
        FbbUtils.log("FavoriteWorkDataSource", data);
    }

}
