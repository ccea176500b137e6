// Stand-in for the IntelliJ Platform host: the type of a lexer token or of a PSI node.
package com.intellij.psi.tree

import com.intellij.lang.Language

/**
 * Unlike the platform, not registered and has no index.
 */
open class IElementType(val debugName: String, val language: Language?) {
  override fun toString(): String = debugName
}
