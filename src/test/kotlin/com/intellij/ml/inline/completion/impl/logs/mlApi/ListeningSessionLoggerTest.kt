package com.intellij.ml.inline.completion.impl.logs.mlApi

import com.intellij.ml.inline.completion.impl.relevance.RelevanceModelResponse
import com.intellij.ml.inline.completion.impl.relevance.RelevanceModelResponse.Decision
import com.intellij.platform.ml.MLApiPlatform
import com.intellij.platform.ml.environment.Environment
import com.intellij.platform.ml.logs.schema.EventPair
import com.intellij.platform.ml.logs.schema.ObjectEventData
import com.intellij.platform.ml.session.AnalysedTierData
import com.intellij.platform.ml.session.SessionTree
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ListeningSessionLoggerTest {
  private val logged = mutableListOf<List<EventPair<*>>>()
  private val logger = buildFilterModelListeningLoggingStrategy().createLogger { logged += it }

  private fun logSession(vararg decisions: Decision) {
    val data = AnalysedTierData(emptyList())
    val leaves = decisions.map { SessionTree.Leaf<Unit, AnalysedTierData, RelevanceModelResponse>(Unit, data, RelevanceModelResponse(it, -0.5)) }
    logger.logComponents(MLApiPlatform(emptyList()), Environment.of(), Environment.of(), emptyList(), SessionTree.RootContainer(Unit, data, leaves))
  }

  @Test
  fun `only the filter model's random passes are logged`() {
    logSession(Decision.PASS)
    logSession(Decision.FILTER)
    assertEquals(0, logged.size)

    logSession(Decision.RANDOM_PASS)
    val prediction = logged.single().single().data as ObjectEventData
    assertEquals(listOf("decision" to Decision.RANDOM_PASS, "score" to -0.5), prediction.values.map { it.field.name to it.data })
    assertTrue(runCatching { logSession(Decision.RANDOM_PASS, Decision.PASS) }.exceptionOrNull() is IllegalArgumentException)
  }
}
