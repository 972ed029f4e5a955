/*
 * Opens the SDK's SQLite database under a fixed name and version, building the schema from
 * statements a SQLiteContracts supplies. Creation makes the base tables and then applies each
 * version step from 3 to 8 in order; an upgrade reruns that whole path, and a downgrade does
 * nothing.
 */
package com.eltenix.analytics.internal.storage.sqlite

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.eltenix.analytics.internal.logger.Logger

internal class SQLiteBase(context: Context, private val sqlContract: SQLiteContracts) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    override fun onDowngrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
    }

    override fun onCreate(db: SQLiteDatabase) {
        Logger.debug("[Database Module] It's a clean launch of the SDK")
        Logger.debug("[Database Module] Successfully opened connection to database at ${db.path}", null)
        // Base tables come first and the version steps follow in ascending order, each returned
        // SQL string run one at a time through execSQL.
        sqlContract.createTables().forEach { db.execSQL(it) }
        //Update to db version 3
        sqlContract.updateV3(db).forEach { db.execSQL(it) }
        //Update to db version 4
        sqlContract.updateV4().forEach { db.execSQL(it) }
        //Update to db version 5
        sqlContract.updateV5(db)
        //Update to db version 6
        sqlContract.updateV6(db).forEach { db.execSQL(it) }
        //Update to db version 7
        sqlContract.updateV7().forEach { db.execSQL(it) }
        //Update to db version 8
        sqlContract.updateV8().forEach { db.execSQL(it) }
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Any old version ends in the same state as a fresh install, since oldVersion and
        // newVersion are ignored and the full creation path runs again.
        onCreate(db)
    }

    companion object {
        const val DATABASE_VERSION = 8
        const val DATABASE_NAME = "eltenix.db"
    }
}
