package com.td.core.base.load

import android.os.Handler
import android.os.HandlerThread
import com.td.common.utils.LogUtil
import com.td.core.base.bean.AdBean

/**
 * 定时刷新的广告加载器
 */
abstract class RefreshLoader<Bean : AdBean, Config : AdLoadConfig, Dao : AdDao<Bean>>(
    private val interval: Long,
    unitId: String,
    config: Config,
    loaderListener: BaseAdLoader.LoaderLoadListener<Bean>,
    // 返回 false 时才执行本次刷新，为 null 或返回 true 时拦截
    private val refreshBlocker: (() -> Boolean)? = null
) : BaseAdLoader<Bean, Config, Dao>(unitId, config, loaderListener) {

    private var thread: HandlerThread? = null

    /**
     * Created and started on first use, so no thread exists until resume or pause is first called;
     * the thread is kept in thread.
     */
    private val handler: Handler by lazy {
        val thread = HandlerThread(this::class.java.name)
        thread.start()
        this.thread = thread
        Handler(thread.looper)
    }

    @Volatile
    private var paused: Boolean = true

    private fun doRefresh() {
        if (refreshBlocker?.invoke() == false) {
            load()
        } else {
            LogUtil.d("本次刷新被拦截掉了")
        }
        // Reschedules itself whether or not this round loaded, unless pause came during the round;
        // pause clears the queue.
        if (!paused) handler.postDelayed({ doRefresh() }, interval)
    }

    fun resume() {
        if (!paused) {
            return
        }
        paused = false
        // The first refresh fires one interval after resume, not at once.
        handler.postDelayed({ doRefresh() }, interval)
    }

    fun pause() {
        paused = true
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Stops refreshing and quits the thread; the loader is not resumed afterwards.
     */
    fun destroy() {
        pause()
        thread?.quitSafely()
    }

    override val isRefreshing: Boolean = true
}
