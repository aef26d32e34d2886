package com.fendedex.backup.net

/**
 * Result of requestUpload. Ready carries everything putBytes needs; Duplicate carries nothing.
 */
sealed interface UploadTicket {
    /** Server reports this content as already uploaded — nothing to PUT. */
    data object Duplicate : UploadTicket

    /** Server returned a presigned URL; PUT the body bytes to it. */
    data class Ready(val uploadUrl: String, val ssec: Ssec?) : UploadTicket
}
