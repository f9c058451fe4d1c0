/*
 * Stores and reads interstitial ad beans through the AdDao base, matching rows by unit id, or by
 * id plus unit id, as the parameter annotations name. saveAd checks getAdByIdAndUnit first, so the
 * two together act as an upsert on both columns.
 */
package com.td.interstitial

import com.td.common.iso.annotation.ColumnName
import com.td.core.base.load.AdDao
import com.td.core.cache.AdDatabase
import com.td.core.cache.entity.TDInterstitialBean

object InterstitialBeanDao : AdDao<TDInterstitialBean>(AdDatabase.getInstance()) {

    /**
     * Several rows can share a unit, and ordering by cache_time DESC returns the most recently
     * cached one.
     */
    override fun getAdByUnitId(@ColumnName(columnName = "unit_id") unitId: String): TDInterstitialBean? =
        this.select(TDInterstitialBean::class.java, { arrayOf(unitId) }, { arrayOf("=") }, "cache_time DESC", null).let {
            if (it.isEmpty()) {
                null
            } else {
                it[0]
            }
        }

    override fun saveAd(
        adBean: TDInterstitialBean,
        @ColumnName(columnName = "id") id: String,
        @ColumnName(columnName = "unit_id") unitId: String
    ) {
        if (getAdByIdAndUnit(id, unitId) == null) {
            this.insert(adBean)
        } else {
            this.update(adBean, { arrayOf(id, unitId) }, null)
        }
    }

    override fun removeAd(
        @ColumnName(columnName = "id") id: String,
        @ColumnName(columnName = "unit_id") unitId: String
    ): Boolean =
        this.delete(TDInterstitialBean::class.java, { arrayOf(id, unitId) }, null).let {
            // True only if at least one row was deleted.
            it > 0
        }

    override fun getAdByIdAndUnit(@ColumnName(columnName = "id") id: String, @ColumnName(columnName = "unit_id") unitId: String): TDInterstitialBean? =
        this.select(TDInterstitialBean::class.java, { arrayOf(id, unitId) }, null, "", 1).let {
            if (it.isEmpty()) {
                null
            } else {
                it[0]
            }
        }
}
