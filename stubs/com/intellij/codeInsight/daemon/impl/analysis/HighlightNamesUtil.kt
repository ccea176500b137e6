// Stand-in for the IntelliJ Platform host: colours the names in Java code (classes, methods, fields, variables).
package com.intellij.codeInsight.daemon.impl.analysis

import com.intellij.codeInsight.daemon.impl.HighlightInfo
import com.intellij.codeInsight.daemon.impl.HighlightInfoType
import com.intellij.openapi.editor.DefaultLanguageHighlighterColors as D
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.psi.*
import com.intellij.psi.util.PsiTreeUtil

object HighlightNamesUtil {
  /** Hands [visit] a visitor that adds to [holder] a highlight for each name it is given, in the holder's colours. */
  @JvmStatic
  fun highlight(file: PsiFile, holder: HighlightInfoHolder, visit: (PsiElementVisitor) -> Unit) {
    val seen = HashSet<PsiElement>()
    visit(object : PsiElementVisitor() {
      override fun visitElement(element: PsiElement) {
        if (element !is PsiIdentifier || element.containingFile != file || !seen.add(element)) return
        val key = nameKey(element) ?: return
        val range = element.textRange
        holder.add(HighlightInfo(HighlightInfoType(key.externalName, key), range.startOffset, range.endOffset, holder.getColorsScheme().getAttributes(key)))
      }
    })
  }

  private fun nameKey(name: PsiIdentifier): TextAttributesKey? {
    val parent = name.parent
    if (parent is PsiNamedJavaElement && parent.nameIdentifier == name) return declarationKey(parent)
    if (parent is PsiJavaCodeReferenceElement) {
      if (parent.referenceNameElement != name) return null
      return when (val target = parent.resolve()) {
        is PsiClass -> if (target.isInterface) D.INTERFACE_NAME else D.CLASS_REFERENCE
        else -> null
      }
    }
    if (PsiTreeUtil.skipWhitespacesForward(name) is PsiExpressionList) return D.FUNCTION_CALL
    if (PsiTreeUtil.skipWhitespacesBackward(name)?.text == ".") return null
    return findVariable(name, name.text)?.let { declarationKey(it) }
  }

  private fun declarationKey(declaration: PsiNamedJavaElement): TextAttributesKey? = when (declaration) {
    is PsiClass -> if (declaration.isInterface) D.INTERFACE_NAME else D.CLASS_NAME
    is PsiMethod -> D.FUNCTION_DECLARATION
    is PsiParameter -> D.PARAMETER
    is PsiLocalVariable -> D.LOCAL_VARIABLE
    is PsiField -> if (declaration.hasModifierProperty("static") || declaration.node.elementType == JavaElementType["ENUM_CONSTANT"]) D.STATIC_FIELD else D.INSTANCE_FIELD
    else -> null
  }

  /** The variable [name] refers to at [place]: declared before it in an enclosing block, a parameter, or a field. */
  private fun findVariable(place: PsiElement, name: String): PsiVariable? {
    var child = place
    var scope = place.parent
    while (scope != null && scope !is PsiFile) {
      val candidates = if (scope is PsiClass) scope.fields
        else scope.children.takeWhile { it != child }.flatMap { listOf(it) + it.children }.filterIsInstance<PsiVariable>()
      candidates.firstOrNull { it.name == name }?.let { return it }
      child = scope
      scope = scope.parent
    }
    return null
  }
}
