/*
 * Five constants; their declaration order fixes each ordinal and the order of values().
 */
package com.td.core.constants

/**
 * 状态：SDK初始化状态，以及广告位的加载状态
 */
enum class AdState {
    PENDING, PROGRESS, SUCCESS, FAIL, TIMEOUT
}
