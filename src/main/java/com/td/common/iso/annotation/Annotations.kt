package com.td.common.iso.annotation

import kotlin.reflect.KClass

/**
 * Declares an [com.td.common.iso.IsoDatabase]: the SQLite file [name], its schema [version] and
 * the [entities] that get one table each.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Database(val name: String, val version: Int, val entities: Array<KClass<*>>)

/** The table an entity class is stored in. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class TableName(val tableName: String)

/**
 * Maps an entity field (of the class or any superclass, private ones included) to a column.
 * String is stored as TEXT, Int and Long as INTEGER, Double as REAL.
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Column(val name: String)

/**
 * The entity's own id. It is stored NOT NULL but not declared PRIMARY KEY: the ad DAOs key their
 * rows by (id, unit_id), and a key on the id alone would refuse the same ad cached for another unit.
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class PrimaryKey

/** The column is declared UNIQUE. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Unique

/**
 * Names the column a DAO method parameter stands for: the values of a `where` lambda match, in
 * order, the annotated parameters of the method that encloses the lambda.
 */
@Target(AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
annotation class ColumnName(val columnName: String)
