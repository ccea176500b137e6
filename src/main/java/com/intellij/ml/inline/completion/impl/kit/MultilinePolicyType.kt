package com.intellij.ml.inline.completion.impl.kit

/**
 * Chooses which policy object MLCompletionMultiLinePolicies.toPolicy builds for a request.
 */
enum class MultilinePolicyType {
  DISABLED,
  SUITABLE,
  RELAXED,
  ENFORCED
}
