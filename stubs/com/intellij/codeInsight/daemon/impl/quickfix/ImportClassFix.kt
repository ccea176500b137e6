// Stand-in for the IntelliJ Platform host: the fix that imports a class for an unresolved name.
package com.intellij.codeInsight.daemon.impl.quickfix

import com.intellij.psi.PsiClass
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiJavaCodeReferenceElement
import com.intellij.psi.PsiJavaFile
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiReference

open class ImportClassFix(private val ref: PsiJavaCodeReferenceElement) {
  protected open fun getReference(): PsiReference = ref

  /** The reference as Java subclasses read `getReference()`. */
  protected val reference: PsiJavaCodeReferenceElement
    @JvmName("referenceElement") get() = getReference() as PsiJavaCodeReferenceElement

  /** Imports [targetClass] into the reference's file, so that the reference resolves to it. */
  protected open fun bindReference(ref: PsiReference, targetClass: PsiClass) {
    ref.bindToElement(targetClass)
  }

  /**
   * The classes declared in the project's files with the reference's name, one per qualified name; unless
   * [acceptWrongNumberOfTypeParams], only those taking as many type parameters as the reference gives arguments.
   */
  fun getClassesToImport(acceptWrongNumberOfTypeParams: Boolean = false): List<PsiClass> {
    val r = reference
    val name = r.referenceName ?: return emptyList()
    if ('.' in r.canonicalText) return emptyList()
    return PsiManager.getInstance(r.project).javaFiles.filter { it != r.containingFile }.flatMap { it.allClasses }
      .filter { it.name == name && it.qualifiedName != null }
      .filter { acceptWrongNumberOfTypeParams || r.typeArgumentCount == 0 || it.typeParameters.size == r.typeArgumentCount }
      .distinctBy { it.qualifiedName }
  }

  /** Whether the file already imports a class of this name, or the package of [classToImport] on demand. */
  fun isClassMaybeImportedAlready(containingFile: PsiFile, classToImport: PsiClass): Boolean {
    val file = containingFile as? PsiJavaFile ?: return false
    val pkg = classToImport.qualifiedName?.substringBeforeLast('.', "")
    return file.importStatements.any {
      if (it.isOnDemand) it.importedName.removeSuffix(".*") == pkg else it.importedName.substringAfterLast('.') == classToImport.name
    }
  }

  open fun isStillAvailable(): Boolean = reference.isValid && reference.resolve() == null && getClassesToImport().isNotEmpty()
}
