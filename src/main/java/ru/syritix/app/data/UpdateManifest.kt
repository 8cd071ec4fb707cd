package ru.syritix.app.data

/**
 * The newest build on the update channel; mandatory means this installed version must update.
 */
data class UpdateManifest(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val sha256: String,
    val mandatory: Boolean,
    val notes: String,
)
