/*
 * Maps each of five fixed blob variants to the lowercase string held in raw.
 */
package com.fendedex.backup.library

/** Blob variants, each with its raw string form. */
enum class BlobVariant(val raw: String) {
    THUMB_256("thumb_256"),
    THUMB_1024("thumb_1024"),
    FULL("full"),
    ORIGINAL("original"),
    WEB_VIDEO("web_video"),
}
