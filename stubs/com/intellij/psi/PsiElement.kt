// Stand-in for the IntelliJ Platform host: PSI elements, a tree of typed nodes over a file's text.
package com.intellij.psi

import com.intellij.lang.ASTNode
import com.intellij.lang.Language
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.psi.tree.IElementType

/** A node of the tree: a leaf holds a token, a composite its children; offsets are those of the parsed text. */
open class PsiElement(final override val elementType: IElementType) : UserDataHolderBase(), ASTNode {
  private var myParent: PsiElement? = null
  internal val kids = ArrayList<PsiElement>()
  private var indexInParent = 0
  private var valid = true
  internal var start = 0
  internal var length = 0

  val parent: PsiElement? get() = myParent
  open val children: Array<PsiElement> get() = kids.toTypedArray()
  open val firstChild: PsiElement? get() = kids.firstOrNull()
  open val lastChild: PsiElement? get() = kids.lastOrNull()
  val prevSibling: PsiElement? get() = myParent?.kids?.getOrNull(indexInParent - 1)
  val nextSibling: PsiElement? get() = myParent?.kids?.getOrNull(indexInParent + 1)
  open val textRange: TextRange get() = TextRange(start, start + length)
  open val textLength: Int get() = length
  open val text: String get() = kids.joinToString("") { it.text }
  val node: ASTNode get() = this
  val containingFile: PsiFile get() = generateSequence(this) { it.parent }.last() as PsiFile
  open val project: Project get() = containingFile.project
  open val isValid: Boolean get() = valid && myParent?.isValid == true
  /**
   * Every element goes to visitElement here; the platform's files, comments and whitespace call
   * their own visit methods.
   */
  open fun accept(visitor: PsiElementVisitor) = visitor.visitElement(this)

  open fun findElementAt(offset: Int): PsiElement? {
    val at = start + offset
    if (at !in start until start + length) return null
    var current = this
    while (true) current = current.kids.firstOrNull { at in it.start until it.start + it.length } ?: return current
  }

  internal fun add(child: PsiElement) {
    child.myParent = this
    child.indexInParent = kids.size
    kids += child
    if (kids.size == 1) start = child.start
    length = child.start + child.length - start
  }

  internal fun invalidate() {
    valid = false
    kids.forEach { it.invalidate() }
  }

  override fun toString(): String = "$elementType$textRange"
}

interface PsiReference {
  val element: PsiElement
  val canonicalText: String
  fun resolve(): PsiElement?
  fun bindToElement(element: PsiElement): PsiElement
}

open class PsiElementVisitor {
  open fun visitElement(element: PsiElement) {}
}

/** A token; it keeps its text when its file is rebuilt. */
open class LeafPsiElement(type: IElementType, start: Int, final override val text: String) : PsiElement(type) {
  val tokenType: IElementType get() = elementType

  init {
    this.start = start
    this.length = text.length
  }
}

class PsiWhiteSpace(start: Int, text: String) : LeafPsiElement(TokenType.WHITE_SPACE, start, text)
class PsiComment(type: IElementType, start: Int, text: String) : LeafPsiElement(type, start, text)

/** Where the text is incomplete or wrong; empty when something is missing. */
class PsiErrorElement(val errorDescription: String, at: Int) : PsiElement(ERROR) {
  init {
    start = at
  }

  companion object {
    @JvmField val ERROR = IElementType("ERROR_ELEMENT", Language.ANY)
  }
}
