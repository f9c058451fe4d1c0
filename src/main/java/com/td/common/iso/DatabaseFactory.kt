package com.td.common.iso

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.td.common.iso.annotation.Database as DatabaseInfo

object DatabaseFactory {

    class DatabaseBuilder(private val context: Context) {

        /**
         * Instantiates [clazz] and opens the SQLite file its @Database names: one table per
         * entity; on a version change every table is dropped and created again.
         */
        fun <T : IsoDatabase> build(clazz: Class<T>): T {
            val info = clazz.getAnnotation(DatabaseInfo::class.java)
            val entities = info.entities.map { it.java }
            val database = clazz.getDeclaredConstructor().newInstance()
            database.helper = object : SQLiteOpenHelper(context, info.name, null, info.version) {
                override fun onCreate(db: SQLiteDatabase) {
                    entities.forEach { db.execSQL(createTableSql(it)) }
                }

                override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
                    entities.forEach { db.execSQL("DROP TABLE IF EXISTS ${tableOf(it)}") }
                    onCreate(db)
                }
            }
            return database
        }
    }
}
