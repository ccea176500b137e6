/*
 * Declares typed keys for storing detail values on a completion proposal through DetailsHolder.
 * The restoreOnRetype flag of each key is fixed here.
 */
package com.intellij.ml.inline.completion.impl

import com.intellij.ml.inline.completion.impl.diagnostic.CloudResponseType
import com.intellij.ml.inline.completion.impl.logs.mlApi.TokensInfo

/**
 * This object consist of all service keys for ml completion proposals
 */
internal object MLCompletionProposalsDetails {
  /**
   * This is the only key created with restoreOnRetype = false.
   */
  val MATCHED_SYMBOLS_INDICES = DetailsHolder.Key<Set<Int>>(restoreOnRetype = false)
  val NORMALIZED_GENERATION_SCORE = DetailsHolder.Key<Double>(restoreOnRetype = true)
  val CLOUD_COMPLETION_PROBABILITY = DetailsHolder.Key<Double>(restoreOnRetype = true)
  val CLOUD_RESPONSE_TYPE = DetailsHolder.Key<CloudResponseType>(restoreOnRetype = true)
  val TOKENS_INFO = DetailsHolder.Key<TokensInfo>(restoreOnRetype = true)
  val ROLLBACK_PREFIX = DetailsHolder.Key<String>(restoreOnRetype = true)
  val CACHED_TRIMMED_PREFIX_LENGTH = DetailsHolder.Key<Int>(restoreOnRetype = true)
  val GENERATION_ID = DetailsHolder.Key<Long>(restoreOnRetype = true)
}
