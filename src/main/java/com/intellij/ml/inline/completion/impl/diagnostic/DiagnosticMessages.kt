package com.intellij.ml.inline.completion.impl.diagnostic

import com.intellij.ml.inline.completion.impl.MLCompletionProposal
import com.intellij.ml.inline.completion.impl.postprocessing.filter.ProposalFilter

// Classes of the filters that rejected the first proposal having any failures.
internal fun <T : MLCompletionProposal> Map<T, List<ProposalFilter>>.firstFailures(): List<Class<out ProposalFilter>> {
  // Order follows the map's entry order, so "first" depends on how the map was built; empty list
  // when no entry failed.
  return entries.firstOrNull { it.value.isNotEmpty() }?.value?.map { it.javaClass } ?: emptyList()
}
