package com.fendedex.backup.net

/** Raw HTTP response; bodies are parsed by the endpoint helpers. */
data class ApiResponse(val code: Int, val body: String)
