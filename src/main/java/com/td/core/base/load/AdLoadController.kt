package com.td.core.base.load

import android.os.Bundle
import android.text.TextUtils
import com.td.common.tools.queue.TimerQueue
import com.td.core.constants.AdState
import java.util.concurrent.ConcurrentHashMap

/**
 *  AdLoad业务控制器
 *
 */

abstract class AdLoadController {
    /**
     * Shared by every loader in the process and keyed by unit id, so loaders for the same
     * placement see each other's state and timers.
     */
    companion object {
        private val loadStates: MutableMap<String, AdState> = ConcurrentHashMap()
        private val timerQueues: MutableMap<String, TimerQueue> = ConcurrentHashMap()
    }

    /**
     * 开启倒计时
     * @param unitId  广告位Id
     * @param requestId 请求Id
     * @param delayTime 延时时间
     */
    protected fun scheduleTimeout(unitId: String, requestId: String, delayTime: Long) {
        if (!TextUtils.isEmpty(unitId)) {
            if (!timerQueues.containsKey(unitId)) {
                val timer = TimerQueue.queue(unitId)
                timerQueues[unitId] = timer
            }
        }
        val timerQueue = timerQueues[unitId]
        // Clearing drops any pending task, so only the latest timeout per unit can fire.
        timerQueue!!.clear()
        timerQueue.newTask().schedule(delayTime) { queue, bundle -> onTimeoutCallback(unitId, requestId, queue, bundle) }
    }

    /**
     * 获取广告位当前的加载状态
     *
     * @param unitId 广告位Id
     * @return 加载状态
     */
    protected fun getLoadState(unitId: String): AdState {
        if (TextUtils.isEmpty(unitId)) {
            return AdState.FAIL
        }
        // An empty id reads FAIL; a unit never set reads PENDING.
        return loadStates[unitId] ?: AdState.PENDING
    }


    /**
     * 识别当前是否正在广告加载
     *
     * @param unitId 广告位id
     * @return true 正在加载  false 其他
     */
    protected fun isLoading(unitId: String): Boolean {
        return getLoadState(unitId) === AdState.PROGRESS
    }

    /**
     * 倒计时结束回调
     *
     * @param unitId  广告位Id
     * @param requestId  请求Id
     * @param timerQueue 计时器队列
     * @param bundle     时间信息Bundle
     */
    private fun onTimeoutCallback(unitId: String, requestId: String, timerQueue: TimerQueue?, bundle: Bundle?) {
        onTimeout(unitId, requestId)
    }


    /**
     * 请求超时
     *
     * @param unitId 广告位Id
     * @param requestId 请求Id
     */
    protected open fun onTimeout(unitId: String, requestId: String) {
        setLoadState(unitId, AdState.TIMEOUT)
    }


    /**
     * 取消超时
     *
     * @param unitId 广告位id
     */
    protected fun cancelTimeout(unitId: String) {
        if (!TextUtils.isEmpty(unitId)) {
            if (!timerQueues.containsKey(unitId)) {
                val timer = TimerQueue.queue(unitId)
                timerQueues[unitId] = timer
            }
        }
        val timerQueue = timerQueues[unitId]
        // Both clears pending tasks and cancels the queue. The queue stays in the map and is
        // reused by the next scheduleTimeout.
        if (timerQueue != null) {
            timerQueue.clear()
            timerQueue.cancel()
        }
    }


    /**
     * 设置广告位的加载状态
     *
     * @param unitId 广告位Id
     * @param state  加载状态
     */
    protected fun setLoadState(unitId: String, state: AdState) {
        loadStates[unitId] = state
    }
}
