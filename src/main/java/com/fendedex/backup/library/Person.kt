package com.fendedex.backup.library

import kotlinx.serialization.Serializable

/**
 * A person cluster: its id, face count and a sample face (photo hash + box),
 * with an optional name and a hidden flag.
 */
@Serializable
data class Person(
    val personId: String,
    val faceCount: Int,
    val samplePhotoHash: String,
    val sampleBox: List<Double>,
    val name: String? = null,
    val hidden: Boolean = false,
)
