/*
 * Stores and reads cached reward-video ad rows in the shared AdDatabase, matched either by unit_id
 * alone or by id together with unit_id. saveAd first looks up the pair through getAdByIdAndUnit,
 * so repeated saves of one ad insert once and update afterwards.
 */
package com.td.rewardvideo

import com.td.common.iso.annotation.ColumnName
import com.td.core.base.load.AdDao
import com.td.core.cache.AdDatabase
import com.td.core.cache.entity.TDRewardVideoBean

object RewardVideoDao : AdDao<TDRewardVideoBean>(AdDatabase.getInstance()) {

    override fun getAdByUnitId(@ColumnName("unit_id") unitId: String): TDRewardVideoBean? {
        // Sorting by cache_time DESC makes result[0] the most recently cached ad for the unit; an
        // empty result gives null.
        val result =
            select(TDRewardVideoBean::class.java, { arrayOf(unitId) }, { arrayOf("=") }, "cache_time DESC", null)
        return if (result.isNotEmpty()) {
            result[0]
        } else {
            null
        }
    }

    override fun removeAd(
        @ColumnName("id") id: String,
        @ColumnName("unit_id") unitId: String
    ): Boolean {
        // True only when the delete reports at least one removed row.
        return delete(TDRewardVideoBean::class.java, { arrayOf(id, unitId) }, null) > 0
    }

    override fun saveAd(
        bean: TDRewardVideoBean,
        @ColumnName("id") id: String,
        @ColumnName("unit_id") unitId: String
    ) {
        val old = getAdByIdAndUnit(id, unitId)
        if (old == null) {
            insert(bean)
        } else {
            update(bean, { arrayOf(id, unitId) }, null)
        }
    }

    override fun getAdByIdAndUnit(
        @ColumnName("id") id: String,
        @ColumnName("unit_id")unitId: String
    ): TDRewardVideoBean? {
        val result =
            select(TDRewardVideoBean::class.java, { arrayOf(id, unitId) }, null, "", 1)
        return if (result.isNotEmpty()) {
            result[0]
        } else {
            null
        }
    }

}
