package com.meldelia.bharatiya_janata_party_election_tool.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * One database file holds both tables; every data source opens it through its own helper, so the
 * name must stay the same for all of them.
 */
public class DatabaseOpenHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "election_tool.db";
    /**
     * onUpgrade does nothing, so raising this number alone changes no tables on existing installs.
     */
    private static final int DATABASE_VERSION = 1;

    public DatabaseOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // onCreate runs only when the file does not yet exist, so both tables are created
        // together.
        db.execSQL(ExportedEditorImagesDataSource.TABLE.getCreateTableSql());
        db.execSQL(FavoriteWorksDataSource.TABLE.getCreateTableSql());
    }

    /**
     * There has only ever been version 1, so there is nothing to migrate.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
