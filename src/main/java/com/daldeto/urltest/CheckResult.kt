/*
 * Holds one service check, counted as available whenever any HTTP code came back.
 */
package com.daldeto.urltest

data class CheckResult(
    val id: String,
    val title: String,
    val latencyMs: Long?,
    val httpCode: Int?
) {
    val available: Boolean get() = httpCode != null
    val label: String get() = latencyMs?.let { "$it ms" } ?: "НЕТ ДОСТУПА"
}
