/*
 * Reflection helpers that turn annotated entity classes into SQLite schema. tableOf reads the
 * table name, and columnsOf gathers the @Column fields. createTableSql combines them into a CREATE
 * TABLE statement with one SQL type per field type. DatabaseFactory and IsoDao use the same
 * helpers, so table creation, writes and reads see the same columns.
 */
package com.td.common.iso

import com.td.common.iso.annotation.Column
import com.td.common.iso.annotation.PrimaryKey
import com.td.common.iso.annotation.TableName
import com.td.common.iso.annotation.Unique
import java.lang.reflect.Field

internal fun tableOf(clazz: Class<*>): String = clazz.getAnnotation(TableName::class.java).tableName

/**
 * The @Column fields of [clazz] and all its superclasses, private ones included, made accessible.
 */
internal fun columnsOf(clazz: Class<*>): List<Field> {
    val fields = ArrayList<Field>()
    var c: Class<*>? = clazz
    // Subclass fields come first, then each superclass in turn up to Object.
    while (c != null) {
        c.declaredFields.filterTo(fields) { it.isAnnotationPresent(Column::class.java) }
        c = c.superclass
    }
    fields.forEach { it.isAccessible = true }
    return fields
}

internal val Field.columnName: String get() = getAnnotation(Column::class.java).name

/** CREATE TABLE for an entity, one column per @Column field. */
internal fun createTableSql(clazz: Class<*>): String {
    val columns = columnsOf(clazz).joinToString(", ") { field ->
        val type = when (field.type) {
            String::class.java -> "TEXT"
            Int::class.java, Long::class.java -> "INTEGER"
            Double::class.java -> "REAL"
            else -> throw IllegalArgumentException("unsupported column type ${field.type} of ${field.name}")
        }
        val notNull = if (field.isAnnotationPresent(PrimaryKey::class.java)) " NOT NULL" else ""
        val unique = if (field.isAnnotationPresent(Unique::class.java)) " UNIQUE" else ""
        "${field.columnName} $type$notNull$unique"
    }
    return "CREATE TABLE IF NOT EXISTS ${tableOf(clazz)} ($columns)"
}
