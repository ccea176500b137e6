/*
 * Records timing and changed results for proposal transformers. Subclasses run their work through
 * diagnoseMapping from transform, which counts the call, times the lambda and adds the elapsed
 * milliseconds. When the lambda returns a different object, it also keeps an original/transformed
 * pair. provideDiagnostics passes the name, these counters and the mappings list out together.
 */
package com.intellij.ml.inline.completion.impl.postprocessing.transformer

import com.intellij.ml.inline.completion.impl.RawMLCompletionProposal
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionLogger
import com.intellij.openapi.diagnostic.Logger
import kotlin.system.measureNanoTime
import kotlin.time.DurationUnit
import kotlin.time.toDuration

internal abstract class DiagnosableProposalTransformer(private val name: String) : ProposalTransformer {

  companion object {
    private val LOG by lazy { MLCompletionLogger(Logger.getInstance(DiagnosableProposalTransformer::class.java)) }
  }

  private var totalTimeMs = 0.0
  private var invocations = 0
  private val mappings = mutableListOf<Mapping>()

  fun provideDiagnostics() = MapperDiagnostics(name, totalTimeMs, invocations, mappings)

  data class MapperDiagnostics(
    val name: String,
    val totalTimeMs: Double,
    val invocations: Int,
    val mappings: List<Mapping>,
  )

  data class Mapping(val original: RawMLCompletionProposal, val transformed: RawMLCompletionProposal)

  protected fun diagnoseMapping(original: RawMLCompletionProposal, getTransformed: () -> RawMLCompletionProposal): RawMLCompletionProposal {
    invocations++
    val transformed: RawMLCompletionProposal
    val timeNs = measureNanoTime { transformed = getTransformed() }
    // Converts nanoseconds to fractional milliseconds, so 1_500_000 ns adds 1.5 to the total.
    totalTimeMs += timeNs.toDuration(DurationUnit.NANOSECONDS).toDouble(DurationUnit.MILLISECONDS)
    // Uses an identity check, so returning the same instance records nothing, while a new but
    // equal proposal is still recorded.
    if (transformed !== original) mappings.add(Mapping(original, transformed))
    return transformed
  }
}
