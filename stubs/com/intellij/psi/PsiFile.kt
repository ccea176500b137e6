// Stand-in for the IntelliJ Platform host: PSI files, built from a document's text and rebuilt when it changes.
package com.intellij.psi

import com.intellij.lang.Language
import com.intellij.lang.java.JavaLanguage
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.fileTypes.PlainTextLanguage
import com.intellij.openapi.fileTypes.UnknownFileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.tree.IElementType
import java.util.WeakHashMap

/** A file's PSI; a plain text file is one leaf. */
open class PsiFile(
  final override val project: Project,
  val name: String,
  val language: Language,
  val virtualFile: VirtualFile?,
  private val document: Document?,
  private var ownText: String,
) : PsiElement(IElementType("FILE", language)) {
  private var parsedStamp = -1L
  private var ownStamp = 0L

  private var snapshot = ""

  val fileType: FileType get() = virtualFile?.fileType ?: language.associatedFileType ?: UnknownFileType.INSTANCE
  override val text: String get() = sync().snapshot
  override val children: Array<PsiElement> get() = sync().let { super.children }
  override val firstChild: PsiElement? get() = sync().let { super.firstChild }
  override val lastChild: PsiElement? get() = sync().let { super.lastChild }
  override val textLength: Int get() = sync().let { super.textLength }
  override val textRange: TextRange get() = sync().let { super.textRange }
  override val isValid: Boolean get() = virtualFile?.isValid ?: true
  override fun findElementAt(offset: Int): PsiElement? = sync().let { super.findElementAt(offset) }

  protected open fun parse(text: String) {
    if (text.isNotEmpty()) add(LeafPsiElement(IElementType("PLAIN_TEXT", language), 0, text))
  }

  /** Rebuilds the tree when its text is no longer current; the old elements become invalid. */
  @Synchronized
  internal fun sync(): PsiFile {
    // Every read here reparses as soon as the document's stamp changes, with no commit step, and
    // drops the whole old tree; the platform shows document changes only after a commit and keeps
    // unchanged elements valid.
    val stamp = document?.modificationStamp ?: ownStamp
    if (stamp != parsedStamp) {
      parsedStamp = stamp
      kids.forEach { it.invalidate() }
      kids.clear()
      snapshot = document?.text ?: ownText
      parse(snapshot)
      length = snapshot.length
    }
    return this
  }

  fun replaceText(startOffset: Int, endOffset: Int, replacement: String) {
    if (document != null) document.replaceString(startOffset, endOffset, replacement)
    else ownText = sync().snapshot.replaceRange(startOffset, endOffset, replacement).also { ownStamp++ }
    sync()
  }
}

class PsiManager private constructor(val project: Project) {
  private val files = WeakHashMap<Document, PsiFile>()

  fun findFile(document: Document): PsiFile = synchronized(files) {
    files.getOrPut(document) {
      val virtualFile = FileDocumentManager.getInstance().getFile(document)
      createFile(virtualFile?.name ?: "Dummy.txt", (virtualFile?.fileType as? LanguageFileType)?.language, virtualFile, document, document.text)
    }
  }.sync()

  internal fun createFile(name: String, language: Language?, virtualFile: VirtualFile?, document: Document?, text: String): PsiFile =
    if (language == JavaLanguage.INSTANCE) PsiJavaFile(project, name, virtualFile, document, text)
    else PsiFile(project, name, PlainTextLanguage, virtualFile, document, text)

  val javaFiles: List<PsiJavaFile>
    get() = FileDocumentManager.getInstance().openDocuments.mapNotNull { findFile(it) as? PsiJavaFile }

  companion object {
    private val KEY = Key.create<PsiManager>("psi.manager")

    @JvmStatic
    fun getInstance(project: Project): PsiManager = synchronized(project) {
      project.getUserData(KEY) ?: PsiManager(project).also { project.putUserData(KEY, it) }
    }
  }
}

class PsiDocumentManager private constructor(private val manager: PsiManager) {
  /**
   * Never null here: a document with no virtual file gets a plain-text PSI named Dummy.txt,
   * whereas the platform's getPsiFile gives null for a document not backed by a file.
   */
  fun getPsiFile(document: Document): PsiFile = manager.findFile(document)

  companion object {
    @JvmStatic
    fun getInstance(project: Project): PsiDocumentManager = PsiDocumentManager(PsiManager.getInstance(project))
  }
}

class PsiFileFactory private constructor(private val manager: PsiManager) {
  fun createFileFromText(name: String, language: Language, text: CharSequence): PsiFile =
    manager.createFile(name, language, null, null, text.toString()).sync()

  companion object {
    @JvmStatic
    fun getInstance(project: Project): PsiFileFactory = PsiFileFactory(PsiManager.getInstance(project))
  }
}
