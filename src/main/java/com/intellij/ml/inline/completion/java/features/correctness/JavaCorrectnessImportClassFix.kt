/*
 * Wraps the platform import-class quick fix for a Java reference. It makes bindReference and
 * getReference public, narrows the reference type, and tightens the availability check.
 */
package com.intellij.ml.inline.completion.java.features.correctness

import com.intellij.codeInsight.daemon.impl.quickfix.ImportClassFix
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiJavaCodeReferenceElement
import com.intellij.psi.PsiReference

class JavaCorrectnessImportClassFix(element: PsiJavaCodeReferenceElement) : ImportClassFix(element) {
  public override fun bindReference(ref: PsiReference, targetClass: PsiClass) = super.bindReference(ref, targetClass)
  public override fun getReference(): PsiJavaCodeReferenceElement = super.getReference() as PsiJavaCodeReferenceElement

  /**
   * Available only while the reference is valid and still unresolved, and while candidate classes
   * exist. Only the first candidate is tested for a possible existing import.
   */
  override fun isStillAvailable(): Boolean {
    if (!reference.isValid) return false
    if (reference.resolve() != null) return false
    val classesToImport = getClassesToImport(true)
    if (classesToImport.isEmpty()) return false
    return !isClassMaybeImportedAlready(reference.containingFile, classesToImport.first())
  }
}
