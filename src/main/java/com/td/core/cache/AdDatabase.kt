/*
 * Declares the SDK's cache database through the iso library. The annotation names the file, the
 * schema version and the five entity classes that back the strategy and ad cache tables, and the
 * companion hands out one shared instance. DAOs such as StrategyDao take that instance.
 */
package com.td.core.cache

import com.td.common.iso.DatabaseFactory
import com.td.common.iso.IsoDatabase
import com.td.common.iso.annotation.Database
import com.td.core.cache.entity.StrategyBean
import com.td.core.cache.entity.TDBannerBean
import com.td.core.cache.entity.TDInterstitialBean
import com.td.core.cache.entity.TDRewardVideoBean
import com.td.core.cache.entity.TDSplashBean
import com.td.core.context.AppContext

/**
 * Each cached bean type used by a DAO on this database is listed in entities.
 */
@Database(
    name = "tdsdk.db",
    version = 2,
    entities = [
        StrategyBean::class,
        TDBannerBean::class,
        TDSplashBean::class,
        TDRewardVideoBean::class,
        TDInterstitialBean::class
    ]
)
class AdDatabase : IsoDatabase() {

    companion object {
        /**
         * Built once, when the companion is first touched, reading AppContext.getContext() at
         * that moment; every DAO shares this instance.
         */
        private val instance = DatabaseFactory.DatabaseBuilder(AppContext.getContext()).build(AdDatabase::class.java)

        fun getInstance(): AdDatabase = instance
    }
}
