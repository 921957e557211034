/*
 * An upload's outcome: HTTP status, redirect URL if any, and next-request wait.
 */
package app.backend

import java.net.URL

data class BackendResponse(val code: Int, val redirect: URL?, val nextRequestMs: Long)
