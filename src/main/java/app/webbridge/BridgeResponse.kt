package app.webbridge

/**
 * BridgeResponse representa a resposta enviada de volta ao JS.
 */
data class BridgeResponse(
    val id: String,
    val ok: Boolean,
    val data: Map<String, Any?>? = null,
    val error: String? = null
)
