/*
 * Holds one user-added service: a short id, a display name and a URL.
 */
package com.daldeto.urltest

data class CustomService(
    val id: String,
    val name: String,
    val url: String
)
