// Stand-in for the IntelliJ Platform host: the client (local or remote) on whose behalf code runs.
package com.intellij.codeWithMe

data class ClientId(val value: String) {
  companion object {
    val localId = ClientId("Host")

    /** The stand-in runs all code on behalf of the local client. */
    val currentOrNull: ClientId? get() = localId

    val ClientId?.isLocal: Boolean get() = this == null || this == localId
  }
}
