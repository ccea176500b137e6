// Stand-in for the IntelliJ Platform host: the tree of an ML session and its predictions.
package com.intellij.platform.ml.session

import com.intellij.platform.ml.logs.schema.EventPair

/** The features analysed on one level of a session. */
data class AnalysedTierData(val features: List<EventPair<*>>)

/** A session level [R] with its data [D]; its leaves hold predictions [P]. */
sealed class SessionTree<R, D, P> {
  abstract val root: R
  abstract val data: D

  class RootContainer<R, D, P>(override val root: R, override val data: D, val children: List<SessionTree<R, D, P>>) : SessionTree<R, D, P>()

  class Leaf<R, D, P>(override val root: R, override val data: D, val prediction: P?) : SessionTree<R, D, P>()
}

/** The predictions of the tree's leaves, in order. */
fun <P> getPredictions(tree: SessionTree<*, *, P>): List<P?> = when (tree) {
  is SessionTree.RootContainer -> tree.children.flatMap { getPredictions(it) }
  is SessionTree.Leaf -> listOf(tree.prediction)
}
