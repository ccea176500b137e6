/*
 * Application service holding a list of suggestion and score pairs. When the list is non-empty,
 * each request turns it into fresh completion proposals. Entries are appended atomically and
 * cleared all at once.
 */
package com.intellij.ml.inline.completion.impl.diagnostic

import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.util.containers.nullize
import java.util.concurrent.atomic.AtomicReference

@Service
class MLCompletionDiagnosticsMockService {
  companion object {
    fun getInstance(): MLCompletionDiagnosticsMockService = service()
  }

  private val template = AtomicReference<List<Pair<String, Double>>>(emptyList())

  fun getMockedResponse(): List<RawMLCompletionProposal>? {
    // Returns null instead of an empty list when no mock is set, so callers can tell that mocking
    // is off.
    return template.get()
      ?.map { (s, d) -> RawMLCompletionProposal(s, d) }
      .nullize()
  }

  fun addMockResponse(suggestion: String, score: Double) {
    // getAndUpdate retries the append if another thread changes the list, so concurrent additions
    // are not lost.
    template.getAndUpdate {
      it + (suggestion to score)
    }
  }

  fun clearMock() {
    template.set(emptyList())
  }
}
