package com.td.common.iso

import android.database.sqlite.SQLiteDatabase

/**
 * What a DAO works on: the open SQLite database behind an [IsoDatabase].
 */
interface Database {
    val writableDatabase: SQLiteDatabase
}
