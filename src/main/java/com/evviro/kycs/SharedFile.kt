/*
 * Holds one shared file's name, MIME type and full contents.
 */
package com.evviro.kycs

data class SharedFile(
    val filename: String,
    val mimeType: String,
    val bytes: ByteArray,
)
