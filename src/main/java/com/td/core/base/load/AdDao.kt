/*
 * Declares the cache storage operations that BaseAdLoader runs for one ad type, built on IsoDao
 * over the given Database.
 */
package com.td.core.base.load

import com.td.common.iso.IsoDao
import com.td.common.iso.Database
import com.td.core.base.bean.AdBean

/**
 * 广告缓存操作类
 *
 */
abstract class AdDao<Bean : AdBean>: IsoDao {
    abstract fun saveAd(bean: Bean, id: String, unitId: String)
    abstract fun removeAd(id: String, unitId: String): Boolean
    abstract fun getAdByUnitId(unitId: String): Bean?
    abstract fun getAdByIdAndUnit(id: String, unitId: String): Bean?

    constructor(db: Database) : super(db)
}
