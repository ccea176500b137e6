// Stand-in for the IntelliJ Platform host: the syntax node behind a PSI element.
package com.intellij.lang

import com.intellij.psi.tree.IElementType

interface ASTNode {
  val elementType: IElementType
}
