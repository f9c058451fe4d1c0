/*
 * Stores downloaded banner beans in the shared ad database and looks them up either by unit alone
 * or by id and unit together. saveAd first checks for an existing row and then either inserts or
 * updates.
 */
package com.td.banner

import com.td.common.iso.annotation.ColumnName
import com.td.core.base.load.AdDao
import com.td.core.cache.AdDatabase
import com.td.core.cache.entity.TDBannerBean

object BannerCacheDao : AdDao<TDBannerBean>(AdDatabase.getInstance()) {

    override fun getAdByUnitId(@ColumnName(columnName = "unit_id") unitId: String): TDBannerBean? {
        // Sorting on cache_time DESC puts the most recently cached bean first, and no match
        // returns null.
        val list = select(
            TDBannerBean::class.java,
            { arrayOf(unitId) },
            { arrayOf("=") },
            "cache_time DESC",
            null
        )
        return if (list.isNotEmpty()) list[0] else null
    }

    override fun removeAd(
        @ColumnName(columnName = "id") id: String,
        @ColumnName(columnName = "unit_id") unitId: String
    ): Boolean {
        // True when at least one row was deleted, so a second call for the same ad returns false.
        return this.delete(
            TDBannerBean::class.java,
            { arrayOf(id, unitId) },
            null
        ) > 0
    }

    override fun saveAd(
        bean: TDBannerBean,
        @ColumnName(columnName = "id") id: String,
        @ColumnName(columnName = "unit_id") unitId: String
    ) {
        if (this.getAdByIdAndUnit(id, unitId) == null) {
            this.insert(bean)
        } else {
            this.update(
                bean,
                { arrayOf(id, unitId) },
                null
            )
        }
    }

    override fun getAdByIdAndUnit(
        @ColumnName(columnName = "id") id: String,
        @ColumnName(columnName = "unit_id") unitId: String
    ): TDBannerBean? {
        // No ordering and a limit of 1, so only one row is read even when several match.
        val list = this.select(
            TDBannerBean::class.java,
            { arrayOf(id, unitId) },
            null,
            "",
            1
        )
        return if (list.isNotEmpty()) list[0] else null
    }
}
