package app.webbridge

/**
 * BridgeRequest representa uma mensagem recebida do JS.
 * action: nome da ação
 * payload: argumentos específicos da ação
 * version: versão da mensagem (padrão 1)
 */
data class BridgeRequest(
    val id: String,
    val action: String,
    val payload: Map<String, Any?>?,
    val version: Int = 1
)
