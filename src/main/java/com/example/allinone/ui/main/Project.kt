/*
 * Holds one project's id, name, page URL and optional icon URL.
 */
package com.example.allinone.ui.main

data class Project(
    val id: Int,
    val name: String,
    val url: String,
    val iconUrl: String? = null
)
