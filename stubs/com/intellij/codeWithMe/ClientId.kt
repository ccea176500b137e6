// Stand-in for the IntelliJ Platform host: the client (local or remote) on whose behalf code runs.
package com.intellij.codeWithMe

data class ClientId(val value: String) {
  companion object {
    val localId = ClientId("Host")
    private val current = ThreadLocal.withInitial { localId }

    val currentOrNull: ClientId? get() = current.get()

    val ClientId?.isLocal: Boolean get() = this == null || this == localId

    /** Runs [block] on behalf of [clientId]. */
    fun <T> withClientId(clientId: ClientId, block: () -> T): T {
      val old = current.get()
      current.set(clientId)
      try { return block() } finally { current.set(old) }
    }
  }
}
