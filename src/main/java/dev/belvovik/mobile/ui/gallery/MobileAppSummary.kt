/*
 * Describes one downloadable app build beside the version installed on the device, if any, and
 * derives install and update flags from the two.
 */
package dev.belvovik.mobile.ui.gallery

import androidx.compose.ui.graphics.ImageBitmap

data class MobileAppSummary(
    val id: String,
    val projectId: String,
    val projectName: String,
    val label: String,
    val packageName: String,
    val versionName: String,
    val versionCode: Long,
    val sizeBytes: Long,
    val downloadUrl: String,
    val downloadHostnameUrl: String,
    val changelog: String,
    val createdAt: String,
    val installedVersionCode: Long?,
    val installedIcon: ImageBitmap?,
) {
    /**
     * Any non-null installed version code counts as installed.
     */
    val isInstalled: Boolean get() = installedVersionCode != null
    /**
     * True only when the installed code is strictly lower: installed 5 with offered 7 is true, 7
     * with 7 is false.
     */
    val hasUpdate: Boolean get() = installedVersionCode != null && installedVersionCode < versionCode
}
