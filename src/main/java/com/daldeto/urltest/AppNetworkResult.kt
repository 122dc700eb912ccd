/*
 * Holds one app's host-probe outcome and formats it as a status line, where any answering host
 * makes the app available.
 */
package com.daldeto.urltest

data class AppNetworkResult(
    val packageName: String,
    val appLabel: String,
    val hosts: List<String>,
    val availableHosts: List<String>,
    val averageLatencyMs: Long?,
    val isEstimated: Boolean
) {
    val isAvailable: Boolean get() = availableHosts.isNotEmpty()

    val statusText: String
        get() {
            val prefix = if (isEstimated) "≈ " else ""
            if (!isAvailable) return "${prefix}НЕТ ДОСТУПА"
            val latency = averageLatencyMs?.let { "$it ms" } ?: "OK"
            // With 2 of 3 hosts up at 120 ms this gives "120 ms (2/3)".
            return "$prefix$latency (${availableHosts.size}/${hosts.size})"
        }
}
