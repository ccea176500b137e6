package com.intellij.ml.inline.completion.impl.relevance

/** The filter model's answer for a proposal; [score] is its log-probability when the model ran. */
data class RelevanceModelResponse(val decision: Decision, val score: Double? = null) {
  enum class Decision {
    /** The model could not be run. */
    UNAVAILABLE,
    /** The language has no filter model. */
    DISABLED,
    /** The model filtered the proposal, but it was let through at random (and is logged). */
    RANDOM_PASS,
    PASS,
    FILTER;

    /**
     * Only FILTER blocks a proposal, so a model that is missing or cannot run never hides one.
     */
    val passes: Boolean get() = this != FILTER
  }
}
