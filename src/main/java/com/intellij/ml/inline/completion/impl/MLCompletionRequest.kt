/*
 * Base for a language-specific completion request that pairs a language kit with the request
 * parameters and derives helpers for that request. The logs container and session reporter are
 * created when the request is built, and the pipeline configuration is created later.
 */
package com.intellij.ml.inline.completion.impl

import com.intellij.codeInsight.inline.completion.logs.InlineCompletionLogsContainer
import com.intellij.lang.Language
import com.intellij.ml.inline.completion.impl.configuration.MLCompletionSettings
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionSessionEventsReporter
import com.intellij.ml.inline.completion.impl.kit.MLCompletionLanguageKit
import com.intellij.ml.inline.completion.impl.kit.MLCompletionMultiLinePolicies
import com.intellij.ml.inline.completion.impl.kit.MLCompletionMultiLinePolicy
import com.intellij.ml.inline.completion.impl.kit.MultilinePolicyType
import com.intellij.ml.inline.completion.impl.postprocessing.MLCompletionPipelineConfiguration

abstract class MLCompletionRequest<T : MLCompletionLanguageKit>(
  val languageKit: T,
  val parameters: MLCompletionParameters,
  val language: Language,
) {
  /**
   * Lazy, so the configurator runs at most once per request and only if the configuration is read.
   */
  val pipelineConfiguration: MLCompletionPipelineConfiguration by lazy { languageKit.pipelineConfigurator.configure(parameters) }

  /**
   * This is null when the editor has no logs container, and the reporter is then given null.
   */
  val logsContainer: InlineCompletionLogsContainer? = InlineCompletionLogsContainer.get(parameters.editor)
  val sessionLogger: MLCompletionSessionEventsReporter = MLCompletionSessionEventsReporter(parameters.inlineRequest.requestId, logsContainer)

  open fun multiLinePolicy(type: MultilinePolicyType): MLCompletionMultiLinePolicy {
    // The global setting overrides the language: when multiLineAllowed is false the result is
    // DISABLED; otherwise the kit's own multilinePolicy is used.
    val multiLine = MLCompletionSettings.getInstance().state.let { settings ->
      if (!settings.multiLineAllowed) MultilinePolicyType.DISABLED
      else languageKit.languageSettings.multilinePolicy
    }
    return MLCompletionMultiLinePolicies.toPolicy(multiLine, this)
  }
}
