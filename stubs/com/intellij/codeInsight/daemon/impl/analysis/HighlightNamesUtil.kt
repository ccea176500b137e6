// Stand-in for the IntelliJ Platform host: colours the names in Java code (classes, methods, fields, variables).
package com.intellij.codeInsight.daemon.impl.analysis

import com.intellij.codeInsight.daemon.impl.HighlightInfo
import com.intellij.codeInsight.daemon.impl.HighlightInfoType
import com.intellij.openapi.editor.DefaultLanguageHighlighterColors as D
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.psi.*
import com.intellij.psi.util.PsiTreeUtil

object HighlightNamesUtil {
  /** Hands [visit] a visitor that adds to [holder] a highlight, in the holder's colours, for each name it is given. */
  @JvmStatic
  fun highlight(file: PsiFile, holder: HighlightInfoHolder, visit: (PsiElementVisitor) -> Unit) {
    visit(object : PsiElementVisitor() {
      override fun visitElement(element: PsiElement) {
        if (element !is PsiIdentifier) return
        val key = nameKey(element) ?: return
        val range = element.textRange
        holder.add(HighlightInfo(HighlightInfoType(key.externalName, key), range.startOffset, range.endOffset, holder.getColorsScheme().getAttributes(key)))
      }
    })
  }

  private fun nameKey(name: PsiIdentifier): TextAttributesKey? {
    val parent = name.parent
    return when {
      parent is PsiNamedJavaElement && parent.nameIdentifier == name -> declarationKey(parent)
      parent is PsiJavaCodeReferenceElement ->
        (parent.resolve() as? PsiClass)?.takeIf { parent.referenceNameElement == name }?.let { if (it.isInterface) D.INTERFACE_NAME else D.CLASS_REFERENCE }
      PsiTreeUtil.skipWhitespacesForward(name) is PsiExpressionList -> D.FUNCTION_CALL
      // A name after a dot that is neither a call nor a class reference gets no colour in this
      // stub, unlike IntelliJ, which also colours fields reached through a qualifier.
      PsiTreeUtil.skipWhitespacesBackward(name)?.text == "." -> null
      else -> findVariable(name)?.let { declarationKey(it) }
    }
  }

  private fun declarationKey(declaration: PsiNamedJavaElement): TextAttributesKey? = when (declaration) {
    is PsiClass -> if (declaration.isInterface) D.INTERFACE_NAME else D.CLASS_NAME
    is PsiMethod -> D.FUNCTION_DECLARATION
    is PsiParameter -> D.PARAMETER
    is PsiLocalVariable -> D.LOCAL_VARIABLE
    is PsiField -> if (declaration.hasModifierProperty("static") || declaration.elementType == JavaElementType["ENUM_CONSTANT"]) D.STATIC_FIELD else D.INSTANCE_FIELD
    else -> null
  }

  /** The variable [name] refers to: declared before it in an enclosing node, a parameter, or a field. */
  private fun findVariable(name: PsiIdentifier): PsiVariable? {
    var child: PsiElement = name
    for (scope in generateSequence(name.parent) { it.parent }.takeWhile { it !is PsiFile }) {
      val candidates = if (scope is PsiClass) scope.fields else scope.children.takeWhile { it != child }.flatMap { listOf(it) + it.children }
      candidates.firstOrNull { it is PsiVariable && it.name == name.text }?.let { return it as PsiVariable }
      child = scope
    }
    return null
  }
}
