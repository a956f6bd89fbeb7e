/*
 * Describes an uploaded image; url and the Int fileSize are non-null, and every other field may be
 * null.
 */
package com.zentaro.jlb.app.bean

data class UploadImageResult(
    val extName: String?,
    val fileName: String?,
    val fileSize: Int,
    val type: String?,
    val url: String
)
