package com.td.common.iso

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Base of a database declared with [com.td.common.iso.annotation.Database]; built by
 * [DatabaseFactory.DatabaseBuilder], which attaches the open helper.
 */
abstract class IsoDatabase : Database {
    internal lateinit var helper: SQLiteOpenHelper

    override val writableDatabase: SQLiteDatabase
        get() = helper.writableDatabase
}
