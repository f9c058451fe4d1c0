package com.td.common.ext

/**
 * VAST text comes with the whitespace and line breaks around it; this strips them.
 */
fun String.cleanText(): String = trim()
