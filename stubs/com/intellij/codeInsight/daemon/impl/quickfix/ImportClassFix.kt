// Stand-in for the IntelliJ Platform host: the fix that imports a class for an unresolved name.
package com.intellij.codeInsight.daemon.impl.quickfix

import com.intellij.psi.JavaResolver
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiJavaCodeReferenceElement
import com.intellij.psi.PsiJavaFile
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiReference

abstract class ImportClassFix(private val ref: PsiJavaCodeReferenceElement) {
  protected open fun getReference(): PsiReference = ref

  /** The reference as Java subclasses read `getReference()`. */
  protected val reference: PsiJavaCodeReferenceElement
    @JvmName("referenceElement") get() = getReference() as PsiJavaCodeReferenceElement

  protected open fun bindReference(ref: PsiReference, targetClass: PsiClass) {
    ref.bindToElement(targetClass)
  }

  /** The classes of the reference's name declared in the project's other files, then the JDK's, whatever their number of type parameters. */
  fun getClassesToImport(@Suppress("UNUSED_PARAMETER") acceptWrongNumberOfTypeParams: Boolean): List<PsiClass> {
    // The argument is ignored here. In IntelliJ, false drops classes whose number of type
    // parameters differs from the reference's type arguments.
    val r = reference
    val name = r.referenceName
    if ('.' in r.canonicalText || name == null) return emptyList()
    return (PsiManager.getInstance(r.project).javaFiles.filter { it != r.containingFile }.flatMap { it.allClasses }
      .filter { it.name == name && it.qualifiedName != null } + JavaResolver.findLibraryClasses(r.project, name))
      .distinctBy { it.qualifiedName }
  }

  fun isClassMaybeImportedAlready(containingFile: PsiFile, classToImport: PsiClass): Boolean =
    (containingFile as? PsiJavaFile)?.importStatements.orEmpty().any {
      if (it.isOnDemand) "${it.importedName.dropLast(1)}${classToImport.name}" == classToImport.qualifiedName
      else it.importedName.substringAfterLast('.') == classToImport.name
    }

  abstract fun isStillAvailable(): Boolean
}
