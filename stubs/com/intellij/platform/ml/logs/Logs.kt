// Stand-in for the IntelliJ Platform host: the loggers of ML sessions.
package com.intellij.platform.ml.logs

import com.intellij.openapi.diagnostic.logger
import com.intellij.platform.ml.MLApiPlatform
import com.intellij.platform.ml.environment.Environment
import com.intellij.platform.ml.logs.schema.EventPair
import com.intellij.platform.ml.logs.schema.ObjectEventData
import com.intellij.platform.ml.logs.schema.ObjectEventField
import com.intellij.platform.ml.session.AnalysedTierData
import com.intellij.platform.ml.session.SessionTree
import com.intellij.platform.ml.session.getPredictions

val NO_DESCRIPTION: () -> String = { "" }

/** Where a logged session event goes. */
fun interface MLEventLogger {
  fun logEvent(fields: List<EventPair<*>>)
}

/** Logs a finished ML session whose predictions are of type [P]. */
interface MLSessionLogger<P> {
  fun logComponents(
    apiPlatform: MLApiPlatform,
    permanentSessionEnvironment: Environment,
    permanentCallParameters: Environment,
    session: List<EventPair<*>>,
    structure: SessionTree.RootContainer<Unit, AnalysedTierData, P>?,
  )
}

/** How the sessions of a model are logged. */
interface MLSessionLoggingStrategy<P> {
  fun createLogger(eventLogger: MLEventLogger): MLSessionLogger<P>
}

/**
 * Logs a session as one event: its own fields and each prediction that [describePrediction] describes, under
 * [predictionField].
 */
class EntireSessionLoggingStrategy<P>(
  private val predictionField: ObjectEventField,
  private val describePrediction: (P?) -> ObjectEventData?,
) : MLSessionLoggingStrategy<P> {
  override fun createLogger(eventLogger: MLEventLogger): MLSessionLogger<P> = object : MLSessionLogger<P> {
    override fun logComponents(
      apiPlatform: MLApiPlatform,
      permanentSessionEnvironment: Environment,
      permanentCallParameters: Environment,
      session: List<EventPair<*>>,
      structure: SessionTree.RootContainer<Unit, AnalysedTierData, P>?,
    ) {
      val predictions = structure?.let { getPredictions(it) } ?: emptyList()
      eventLogger.logEvent(session + predictions.mapNotNull { describePrediction(it)?.let { data -> predictionField.with(data) } })
    }
  }
}

private val hostPlatform = MLApiPlatform(emptyList())
private val LOG = logger<MLEventLogger>()

/** The host's event logger: writes each logged event to the IDE log. */
private val ideEventLogger = MLEventLogger { fields -> LOG.info("ML session: ${fields.joinToString { "${it.field}=${it.data}" }}") }

/** The host's ML API taking a finished session: [strategy]'s logger, on the host's event logger, logs [structure]. */
fun <P> logMLSession(strategy: MLSessionLoggingStrategy<P>, structure: SessionTree.RootContainer<Unit, AnalysedTierData, P>) =
  strategy.createLogger(ideEventLogger).logComponents(hostPlatform, Environment.of(), Environment.of(), emptyList(), structure)
