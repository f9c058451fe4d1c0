package com.td.common.iso

import android.content.ContentValues
import android.database.Cursor
import com.td.common.iso.annotation.ColumnName

/**
 * Base of the DAOs. A `where` lambda gives the values to match; their columns are the
 * [ColumnName] parameters, in order, of the DAO method that encloses the lambda. A `having`
 * lambda gives one comparison operator per column, "=" when it is null. Values are always bound
 * as SQL parameters.
 */
abstract class IsoDao(private val db: Database) {

    fun insert(entity: Any): Long =
        db.writableDatabase.insert(tableOf(entity.javaClass), null, toContentValues(entity))

    /** Overwrites the matching rows with every column of [cv], an entity. */
    fun update(cv: Any, where: (() -> Array<out Any>)?, having: (() -> Array<String>)?): Int {
        val (selection, args) = selection(where, having)
        return db.writableDatabase.update(tableOf(cv.javaClass), toContentValues(cv), selection, args)
    }

    fun delete(clazz: Class<*>, where: (() -> Array<out Any>)?, having: (() -> Array<String>)?): Int {
        val (selection, args) = selection(where, having)
        return db.writableDatabase.delete(tableOf(clazz), selection, args)
    }

    /** [orderBy] "" or null means no ordering, [limit] null no limit. */
    fun <T> select(
        clazz: Class<T>,
        where: (() -> Array<out Any>)?,
        having: (() -> Array<String>)?,
        orderBy: String?,
        limit: Int?
    ): List<T> {
        val (selection, args) = selection(where, having)
        val fields = columnsOf(clazz)
        val result = ArrayList<T>()
        db.writableDatabase.query(
            tableOf(clazz), null, selection, args, null, null,
            orderBy?.ifEmpty { null }, limit?.toString()
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val entity = clazz.getDeclaredConstructor().newInstance()
                fields.forEach { it.set(entity, read(cursor, cursor.getColumnIndexOrThrow(it.columnName), it.type)) }
                result.add(entity)
            }
        }
        return result
    }

    private fun selection(
        where: (() -> Array<out Any>)?,
        having: (() -> Array<String>)?
    ): Pair<String?, Array<String>?> {
        if (where == null) return Pair(null, null)
        val columns = where.javaClass.enclosingMethod.parameterAnnotations.mapNotNull { annotations ->
            annotations.filterIsInstance<ColumnName>().firstOrNull()?.columnName
        }
        val operators = having?.invoke()
        val text = columns.withIndex().joinToString(" AND ") { (i, column) ->
            "$column ${operators?.get(i) ?: "="} ?"
        }
        return Pair(text, where().map { it.toString() }.toTypedArray())
    }

    private fun toContentValues(entity: Any) = ContentValues().apply {
        columnsOf(entity.javaClass).forEach { field ->
            when (val value = field.get(entity)) {
                is String -> put(field.columnName, value)
                is Int -> put(field.columnName, value)
                is Long -> put(field.columnName, value)
                is Double -> put(field.columnName, value)
            }
        }
    }

    private fun read(cursor: Cursor, index: Int, type: Class<*>): Any? = when (type) {
        String::class.java -> cursor.getString(index)
        Int::class.java -> cursor.getInt(index)
        Long::class.java -> cursor.getLong(index)
        else -> cursor.getDouble(index)
    }
}
