/*
 * Bundles extra transformers and soft and hard proposal filters for the completion post-processing
 * pipeline.
 */
package com.intellij.ml.inline.completion.impl.postprocessing

import com.intellij.ml.inline.completion.impl.postprocessing.filter.ProposalFilter
import com.intellij.ml.inline.completion.impl.postprocessing.transformer.ProposalTransformer

data class MLCompletionPipelineConfiguration(
  val additionalTransformers: List<ProposalTransformer> = emptyList(),
  val additionalSoftFilters: List<ProposalFilter> = emptyList(),
  val additionalHardFilters: List<ProposalFilter> = emptyList(),
) {
  companion object {
    /**
     * Shared instance with all three lists empty, equal to any default-constructed configuration
     * because this is a data class.
     */
    val EMPTY: MLCompletionPipelineConfiguration = MLCompletionPipelineConfiguration()
  }
}
