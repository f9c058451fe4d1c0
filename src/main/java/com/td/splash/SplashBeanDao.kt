/*
 * Stores splash beans in the shared AdDatabase through AdDao, keyed by the id and unit_id pair
 * named in the @ColumnName annotations.
 */
package com.td.splash

import com.td.common.iso.annotation.ColumnName
import com.td.core.base.load.AdDao
import com.td.core.cache.AdDatabase
import com.td.core.cache.entity.TDSplashBean

object SplashBeanDao :
    AdDao<TDSplashBean>(AdDatabase.getInstance()) {
    override fun getAdByIdAndUnit(
        @ColumnName(columnName = "id") id: String,
        @ColumnName(columnName = "unit_id") unitId: String
    ): TDSplashBean? {
        // Values go in the order of the annotated parameters: id, then unit_id.
        val result = select(TDSplashBean::class.java, { arrayOf<Any>(id, unitId) }, null, "", 1)
        if (result.isNotEmpty()){
            return result[0]
        }else{
            return null
        }
    }

    override fun getAdByUnitId(@ColumnName(columnName = "unit_id") unitId: String): TDSplashBean? {
        // select by unit_id, newest cache first
        val result = select(
            TDSplashBean::class.java,
            { arrayOf<Any>(unitId) },
            { arrayOf("=") },
            "cache_time DESC",
            null
        )
        // Only the first row is used; an empty result gives null.
        return if (result.isNotEmpty()) result[0] else {
            null
        }
    }

    override fun removeAd(@ColumnName(columnName = "id")  id: String, @ColumnName(columnName = "unit_id") unitId: String): Boolean {
        // True only when at least one row was deleted. A pair with no row gives false, which
        // SplashAd only logs.
        return delete(TDSplashBean::class.java, { arrayOf<Any>(id, unitId) }, null) > 0
    }


    override fun saveAd(bean: TDSplashBean, @ColumnName(columnName = "id") id: String, @ColumnName(columnName = "unit_id") unitId: String) {
        // Checking first keeps this path from inserting a second row for the same id and unit_id
        // pair.
        if (getAdByIdAndUnit(id, unitId) == null) {

            insert(bean)
        } else {
            // update
            update(bean, { arrayOf<Any>(id, unitId) }, null)
        }
    }

}
