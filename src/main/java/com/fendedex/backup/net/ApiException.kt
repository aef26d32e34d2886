package com.fendedex.backup.net

/** HTTP codes surfaced from [ApiClient]; non-2xx are mapped to these by callers. */
class ApiException(val code: Int, val body: String) : Exception("HTTP $code: $body")
