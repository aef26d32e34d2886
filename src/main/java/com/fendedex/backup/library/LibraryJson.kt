package com.fendedex.backup.library

import kotlinx.serialization.json.Json

/** The library endpoints' JSON: unknown response fields are ignored, as in the net package. */
internal val libraryJson = Json { ignoreUnknownKeys = true }
