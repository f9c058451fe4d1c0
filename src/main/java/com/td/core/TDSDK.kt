/*
 * Coordinates SDK start-up: init checks the appId, sets up modules and starts the settings load,
 * and SdkSettingListener later sets the final status and calls the callbacks. Status goes from
 * PENDING to PROGRESS, then to SUCCESS or FAIL. Callbacks that arrive during PROGRESS wait in
 * waitingCallbacks under callbackLock until clearWaitingCallbacks drains them. initLock lets only
 * one caller switch the status to PROGRESS and start loading.
 */
package com.td.core

import android.app.Application
import android.content.Context
import com.td.common.glide.ImageLoader
import com.td.common.tools.OaidHelper
import com.td.common.utils.LogUtil
import com.td.core.constants.AdState
import com.td.core.context.AppContext
import com.td.core.http.HttpHelper
import com.td.core.setting.StrategyManager
import com.td.core.track.EventTracker
import com.td.crash.TDCrash
import com.td.crash.config.CoreConfigurationBuilder

object TDSDK {

    private val initLock = Any()
    private val callbackLock = Any()

    /**
     * Volatile so the unlocked first check in init sees status writes made by other threads.
     */
    @Volatile
    internal var status = AdState.PENDING

    private val waitingCallbacks = ArrayList<InitCallback>()

    private var config: TDConfig? = null

    fun getTDConfig() = config

    fun isInitialized(): Boolean {
        return status == AdState.SUCCESS
    }

    /**
     * Returns true when the callback is handled, either notified at once on SUCCESS or queued on
     * PROGRESS; PENDING and FAIL return false so the caller starts a new attempt.
     */
    private fun dispatchOrQueue(callback: InitCallback): Boolean {
        return when (status) {
            AdState.SUCCESS -> {
                notifySuccess(callback)
                true
            }

            AdState.PROGRESS -> {
                synchronized(callbackLock) {
                    waitingCallbacks.add(callback)
                }
                true
            }

            else -> {
                false
            }
        }
    }

    @JvmStatic
    fun init(context: Context, config: TDConfig, callback: InitCallback) {
        LogUtil.d("开始初始化TDSDK")
        // Only the first config is kept, yet the appId check and the settings load below use this
        // call's config.
        if (this.config == null) {
            this.config = config
        }
        AppContext.init(context)
        // SDK初始化开始上报
        EventTracker.trackEvent("INITIALIZATION")
        // This is checked before status, so an appId of -1 fails even after a successful init.
        if (config.appId == -1) {
            notifyInitFail(callback, TDError.APP_ID_IS_EMPTY)
            return
        }
        if (dispatchOrQueue(callback)) return

        synchronized(initLock) {
            // 双次检查状态
            if (dispatchOrQueue(callback)) return
            // 改为初始化中状态
            status = AdState.PROGRESS
            // 初始化对应模块
            initModules()
            // 加载配置
            loadSettings(config.appId, callback)
        }
    }


    private fun initModules() {
        LogUtil.setDebug(false)
        ImageLoader.init(AppContext.getContext())
        OaidHelper.init(AppContext.getContext())
        HttpHelper.initialize(SdkHttpEnvironment())
        // Throwable is caught so a missing crash module does not stop initialization.
        try {
            TDCrash.init(
                AppContext.getContext().applicationContext as Application,
                CoreConfigurationBuilder()
                    .addReportSender(TrackClassProvider)
                    .enable()
                    .build()
            )
        } catch (throwable: Throwable) {
            LogUtil.d("crash module init fail, class or module missed")
        }
    }

    private fun loadSettings(appId: Int, callback: InitCallback) {
        StrategyManager.initSettings(appId, SdkSettingListener(callback))
    }

    internal fun notifySuccess(callback: InitCallback) {
        // SDK初始化成功上报
        EventTracker.trackEvent("INITIALIZATION_SUCCESS")
        callback.onSDKInitSuccess()
    }


    internal fun notifyInitFail(callback: InitCallback, error: TDError) {
        // SDK初始化失败上报
        EventTracker.trackEvent("INITIALIZATION_FAIL")
        callback.onSDKInitFail(error)
    }

    internal fun clearWaitingCallbacks(error: TDError?) {
        synchronized(callbackLock) {
            val iterator = waitingCallbacks.iterator()
            while (iterator.hasNext()) {
                val callback = iterator.next()
                // A null error means success for every queued callback; each one is removed after
                // it is notified, all while callbackLock is held.
                error?.let { notifyInitFail(callback, it) } ?: notifySuccess(callback)
                iterator.remove()
            }
        }
    }

    interface InitCallback {

        fun onSDKInitSuccess()

        fun onSDKInitFail(error: TDError)
    }

}
