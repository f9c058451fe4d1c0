/*
 * Reads and writes per-placement strategy rows through the shared AdDatabase. addOrUpdateStrategy
 * does an upsert: it first looks up the unit id with getStrategyByUnitId, then inserts when
 * nothing is found and updates otherwise. So a read always comes before each write.
 */
package com.td.core.cache.dao

import com.td.common.iso.IsoDao
import com.td.common.iso.annotation.ColumnName
import com.td.core.cache.AdDatabase
import com.td.core.cache.entity.StrategyBean

/**
 * 广告位配置缓存管理类
 */
object StrategyDao : IsoDao(AdDatabase.getInstance()) {

    /**
     * unitId defaults to the bean's own unitId, so callers normally pass only the bean.
     */
    fun addOrUpdateStrategy(
        strategy: StrategyBean,
        @ColumnName(columnName = "unit_id") unitId: String = strategy.unitId
    ) {
        if (getStrategyByUnitId(unitId) == null) {
            insert(strategy)
        } else {
            update(
                cv = strategy,
                where = { arrayOf(unitId) },
                null
            )
        }
    }

    fun getAllStrategy(): List<StrategyBean> = select(
        clazz = StrategyBean::class.java,
        where = null,
        orderBy = null,
        having = null,
        limit = null,
    )

    /**
     * 获取一个广告位配置
     */
    fun getStrategyByUnitId(@ColumnName(columnName = "unit_id") unitId: String): StrategyBean? {
        // firstOrNull yields null when no row matches, and addOrUpdateStrategy takes that as the
        // signal to insert.
        return select(
            clazz = StrategyBean::class.java,
            where = { arrayOf(unitId) },
            orderBy = null,
            having = null,
            limit = null,
        ).firstOrNull()
    }
}
