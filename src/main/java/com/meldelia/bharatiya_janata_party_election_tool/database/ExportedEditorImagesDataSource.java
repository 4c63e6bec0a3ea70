/*
 * Stores records of exported editor images in the exported_editor_images SQLite table and turns
 * rows back into ExportedEditorImage objects. A caller creates the data source, calls open() to
 * obtain the database held in the database field, runs inserts, queries and updates, then calls
 * close(). Rows are written from ContentValues keyed by the names in TABLE.Columns. They are read
 * with the TABLE.allColumns projection, and each row is handed to ExportedEditorImage.from. Update
 * methods that receive an ExportedEditorImage write the row matched by its id and then copy the
 * same values onto that object, so the caller's object follows the table.
 */
package com.meldelia.bharatiya_janata_party_election_tool.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.meldelia.bharatiya_janata_party_election_tool.controllers.HashtagManager;
import com.meldelia.bharatiya_janata_party_election_tool.fragments.MyWorksFragment;
import com.meldelia.bharatiya_janata_party_election_tool.models.ExportedEditorImage;
import com.meldelia.bharatiya_janata_party_election_tool.models.Hashtag;
import com.meldelia.bharatiya_janata_party_election_tool.utils.CustomFontLanguage;
import com.meldelia.boilerplate.utils.FbbUtils;
import com.meldelia.boilerplate.utils.Size;

import java.util.ArrayList;

import org.json.JSONException;

public class ExportedEditorImagesDataSource {

    /**
     * Null until open() assigns it; every query, insert, update and delete goes through this
     * field, so open() must run before any of them.
     */
    private SQLiteDatabase database;
    private DatabaseOpenHelper dbHelper;

    public ExportedEditorImagesDataSource(Context context) {
        dbHelper = new DatabaseOpenHelper(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Closes through the helper but leaves the database field set, so open() has to run again
     * before further use.
     */
    public void close() {
        dbHelper.close();
    }


    public static final class TABLE {
        public static final String TABLE_NAME = "exported_editor_images";

        public static final class Columns {
            public static final String ID = "id";
            public static final String UNIQUE_ID = "unique_id";
            public static final String CAPTION = "caption";
            public static final String CAPTION_LANGUAGE = "caption_language";
            public static final String IMAGE_SIZE = "image_size";
            public static final String NUMBER_OF_FAVORITES = "number_of_favorites";
            public static final String IS_SHARED_AS_TRENDING = "is_shared_as_trending";
            public static final String HASHTAGS = "hashtags";
            public static final String _CREATION_TIMESTAMP = "_creation_timestamp";
        }


        /**
         * Schema for the table: id autoincrements when an insert gives none, number_of_favorites
         * and is_shared_as_trending default to 0, and unique_id and image_size are not null, so a
         * row without an image size is refused.
         */
        public static String getCreateTableSql() {
            return "create table " + TABLE_NAME + " (" +
                    " " + Columns.ID + " integer primary key autoincrement" +
                    " , " + Columns._CREATION_TIMESTAMP + " integer" +
                    " , " + Columns.UNIQUE_ID + " text not null" +
                    " ,  " + Columns.CAPTION + " text  null" +
                    " ,  " + Columns.CAPTION_LANGUAGE + " text  null" +
                    " ,  " + Columns.IMAGE_SIZE + " text not null" +
                    " ,  " + Columns.NUMBER_OF_FAVORITES + " INTEGER DEFAULT 0" +
                    " ,  " + Columns.IS_SHARED_AS_TRENDING + " INTEGER DEFAULT 0" +
                    " ,  " + Columns.HASHTAGS + " text null" +
                    " ); " +
                    " ";
        }

        /**
         * Projection used by every query in this class; ExportedEditorImage.from receives cursors
         * built over these eight columns.
         */
        public static final String[] allColumns = {
                Columns.ID,
                Columns.UNIQUE_ID,
                Columns.CAPTION,
                Columns.CAPTION_LANGUAGE,
                Columns.IMAGE_SIZE,
                Columns.NUMBER_OF_FAVORITES,
                Columns.IS_SHARED_AS_TRENDING,
                Columns.HASHTAGS
        };

    }


    /**
     * Inserts under a caller-chosen id instead of an autoincremented one, leaving caption and
     * caption_language null and hashtags empty. It returns false only when an exception escapes
     * the outer block, for example a null imageSize. A JSONException from the size conversion is
     * only printed, and the insert still runs without image_size.
     */
    public boolean insertExportedEditorImageForExistingImage(long id, String uniqueId, Size imageSize) {
        boolean itemInserted = true;
        try {
            // Populate details of ExportedImage
            ContentValues values = new ContentValues();
            values.put(TABLE.Columns.ID, id);
            values.put(TABLE.Columns.UNIQUE_ID, uniqueId);
            try {
                values.put(TABLE.Columns.IMAGE_SIZE, imageSize.toJsonObject().toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            values.put(TABLE.Columns.IS_SHARED_AS_TRENDING, 0);
            values.put(TABLE.Columns.HASHTAGS, "");

            database.insert(TABLE.TABLE_NAME, null, values);
        } catch (Exception e) {
            itemInserted = false;
        }
        return itemInserted;
    }


    /**
     * Inserts with an autoincremented id, then reads the row back by the id that insert returned,
     * so the result carries the stored state, including the default 0 for number_of_favorites. The
     * new object also receives the category from
     * MyWorksFragment.getExportedEditorImageCategoryToUseForNewInsertion(). If from throws a
     * JSONException, the category step is skipped and null is returned.
     */
    public ExportedEditorImage insertExportedEditorImage(String uniqueId, Size imageSize, boolean isSharedAsTrending) {

        // Populate details of ExportedImage
        ContentValues values = new ContentValues();
        values.put(TABLE.Columns.UNIQUE_ID, uniqueId);
        try {
            values.put(TABLE.Columns.IMAGE_SIZE, imageSize.toJsonObject().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        values.put(TABLE.Columns.IS_SHARED_AS_TRENDING, isSharedAsTrending ? 1 : 0);
        values.put(TABLE.Columns.HASHTAGS, "");

        long insertedId = database.insert(TABLE.TABLE_NAME, null, values);

        // The id is a long, so concatenating it into the where clause needs no quoting or bound
        // argument.
        Cursor cursor = database.query(TABLE.TABLE_NAME, TABLE.allColumns, TABLE.Columns.ID + " = " + insertedId, null, null, null, null);
        cursor.moveToFirst();
        ExportedEditorImage newExportedEditorImage = null;
        try {
            newExportedEditorImage = ExportedEditorImage.from(cursor);
            newExportedEditorImage.updateCategoryIdToFile(MyWorksFragment.getExportedEditorImageCategoryToUseForNewInsertion());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        cursor.close();
        log("ExportedEditorImage added with id: " + insertedId);

        return newExportedEditorImage;
    }

    /**
     * Reads one row by primary key; returns null when ExportedEditorImage.from throws a
     * JSONException.
     */
    public ExportedEditorImage getExportedEditorImageFromId(long id) {
        Cursor cursor = database.query(TABLE.TABLE_NAME, TABLE.allColumns, TABLE.Columns.ID + " = " + id, null, null, null, null);
        cursor.moveToFirst();
        ExportedEditorImage exportedEditorImage = null;
        try {
            exportedEditorImage = ExportedEditorImage.from(cursor);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        cursor.close();
        log("ExportedEditorImage returning with id: " + id + " -- " + exportedEditorImage);
        return exportedEditorImage;
    }

    public void deleteAllExportedEditorImages() {
        log("ExportedEditorImage deleting all");
        // A null where clause removes every row in the table.
        database.delete(TABLE.TABLE_NAME, null, null);
    }

    public void deleteExportedEditorImage(ExportedEditorImage exportedEditorImage) {
        long id = exportedEditorImage.getId();
        log("ExportedEditorImage deleted with id: " + id);
        database.delete(TABLE.TABLE_NAME, TABLE.Columns.ID
                + " = " + id, null);
    }


    /**
     * A null caption becomes "" and a null language becomes ENGLISH before both are stored and set
     * on the object; the language is stored through its toString(). A null hashtags list leaves
     * the stored column unchanged, yet setHashtags(null) still runs on the object. For example,
     * passing (null, null, null) writes caption "" and ENGLISH and keeps the old stored hashtags.
     */
    public void setExportedEditorImageCaptionAndHashtags(ExportedEditorImage exportedEditorImage, String editorImageCaptionText, CustomFontLanguage editorImageCaptionLanguage, ArrayList<Hashtag> hashtags) {
        long id = exportedEditorImage.getId();

        ContentValues values = new ContentValues();
        if (editorImageCaptionText == null) {
            editorImageCaptionText = "";
        }
        if (editorImageCaptionLanguage == null) {
            editorImageCaptionLanguage = CustomFontLanguage.ENGLISH;
        }
        values.put(TABLE.Columns.CAPTION, editorImageCaptionText);
        values.put(TABLE.Columns.CAPTION_LANGUAGE, editorImageCaptionLanguage.toString());
        if (hashtags != null) {
            values.put(TABLE.Columns.HASHTAGS, HashtagManager.toCsvString(hashtags));
        }

        database.update(TABLE.TABLE_NAME, values, TABLE.Columns.ID + " = " + id, null);

        // The object is updated after the update call whether or not a row matched the id.
        exportedEditorImage.setHashtags(hashtags);
        exportedEditorImage.setCaption(editorImageCaptionText);
        exportedEditorImage.setCaptionLanguage(editorImageCaptionLanguage);
    }

    /**
     * Matches by unique_id through a bound argument; unique_id has no unique constraint, so every
     * row with that value gets the new count, and no in-memory object is changed.
     */
    public void updateNumberOfFavorites(String trendingWorkUniqueId, int numberOfFavorites) {
        ContentValues values = new ContentValues();
        values.put(TABLE.Columns.NUMBER_OF_FAVORITES, numberOfFavorites);
        database.update(TABLE.TABLE_NAME, values, TABLE.Columns.UNIQUE_ID + " = ?", new String[]{String.valueOf(trendingWorkUniqueId)});
    }

    /**
     * Same update keyed by primary key, then mirrored onto the passed object so it matches the
     * row.
     */
    public void updateNumberOfFavorites(ExportedEditorImage exportedEditorImage, int numberOfFavorites) {
        long trendingWorkId = exportedEditorImage.getId();

        ContentValues values = new ContentValues();
        values.put(TABLE.Columns.NUMBER_OF_FAVORITES, numberOfFavorites);
        database.update(TABLE.TABLE_NAME, values, TABLE.Columns.ID + " = " + trendingWorkId, null);

        exportedEditorImage.setNumberOfFavorites(numberOfFavorites);
    }

    public void setExportedEditorImageAsSharedAsTrending(ExportedEditorImage exportedEditorImage, boolean isSharedAsTrending) {
        long exportedEditorImageId = exportedEditorImage.getId();

        ContentValues values = new ContentValues();
        // The flag is stored as 1 or 0 in an INTEGER column.
        values.put(TABLE.Columns.IS_SHARED_AS_TRENDING, isSharedAsTrending ? 1 : 0);
        database.update(TABLE.TABLE_NAME, values, TABLE.Columns.ID + " = " + exportedEditorImageId, null);

        exportedEditorImage.setIsSharedAsTrending(isSharedAsTrending);
    }


    public ArrayList<ExportedEditorImage> getAllExportedEditorImages() {
        ArrayList<ExportedEditorImage> exportedEditorImages = new ArrayList<>();
        // Ordered by id descending, so the highest id comes first; a row whose from call throws a
        // JSONException is left out of the list instead of stopping the loop.
        Cursor cursor = database.query(TABLE.TABLE_NAME, TABLE.allColumns, null, null, null, null, TABLE.Columns.ID + " desc");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {

            try {
                ExportedEditorImage exportedEditorImage = ExportedEditorImage.from(cursor);
                exportedEditorImages.add(exportedEditorImage);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            cursor.moveToNext();
        }
        cursor.close();
        log("Returning all ExportedEditorImages : : " + exportedEditorImages.size());
        return exportedEditorImages;
    }

    /**
     * Every log line from this class goes through FbbUtils.log under one fixed tag.
     */
    public static void log(String data) {
        FbbUtils.log("ExportedEditorImageDataSource", data);
    }
}
