// Stand-in for the IntelliJ Platform host: the Java PSI (file, classes, members, statements, tokens, references).
package com.intellij.psi

import com.intellij.lang.java.JavaLanguage
import com.intellij.lang.java.parser.JavaParser
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.tree.IElementType
import com.intellij.psi.util.parents
import java.util.concurrent.ConcurrentHashMap

object JavaElementType {
  private val types = ConcurrentHashMap<String, IElementType>()
  operator fun get(name: String): IElementType = types.computeIfAbsent(name) { IJavaElementType(it) }
}

private fun PsiElement.isToken(type: IElementType) = this is LeafPsiElement && tokenType == type
private fun PsiElement.names() = kids.filter { it is PsiIdentifier || it.isToken(JavaTokenType.DOT) || it.text == "*" }.joinToString("") { it.text }

class PsiJavaFile(project: Project, name: String, virtualFile: VirtualFile?, document: Document?, text: String) :
  PsiFile(project, name, JavaLanguage.INSTANCE, virtualFile, document, text) {
  override fun parse(text: String) = JavaParser(this, text).parseFile()

  val packageName: String get() = children.filterIsInstance<PsiPackageStatement>().firstOrNull()?.names() ?: ""
  /**
   * Static imports are listed here as PsiImportStatement with isStatic set; the platform keeps
   * them apart as PsiImportStaticStatement.
   */
  val importStatements: List<PsiImportStatement> get() = children.filterIsInstance<PsiImportStatement>()
  val classes: List<PsiClass> get() = children.filterIsInstance<PsiClass>()

  val allClasses: List<PsiClass> get() = generateSequence(classes) { it.flatMap { c -> c.innerClasses }.ifEmpty { null } }.flatten().toList()

  fun addImport(qualifiedName: String) {
    val last = children.lastOrNull { it is PsiImportStatement || it is PsiPackageStatement }
    val at = last?.textRange?.endOffset ?: 0
    replaceText(at, at, when (last) {
      null -> "import $qualifiedName;\n"
      is PsiPackageStatement -> "\n\nimport $qualifiedName;"
      else -> "\nimport $qualifiedName;"
    })
  }
}

open class PsiJavaToken(type: IElementType, start: Int, text: String) : LeafPsiElement(type, start, text)
class PsiKeyword(type: IElementType, start: Int, text: String) : PsiJavaToken(type, start, text)
class PsiIdentifier(start: Int, text: String) : PsiJavaToken(JavaTokenType.IDENTIFIER, start, text)

class PsiLiteralExpression(type: IElementType, start: Int, text: String) : LeafPsiElement(type, start, text) {
  val isTextBlock: Boolean get() = tokenType == JavaTokenType.TEXT_BLOCK_LITERAL
}

open class JavaCompositeElement(type: IElementType) : PsiElement(type)

abstract class PsiNamedJavaElement(type: IElementType) : PsiElement(type) {
  val nameIdentifier: PsiIdentifier? get() = kids.filterIsInstance<PsiIdentifier>().firstOrNull()
  val name: String? get() = nameIdentifier?.text
  fun hasModifierProperty(modifier: String): Boolean = kids.any { it is PsiModifierList && it.kids.any { m -> m.text == modifier } }
  val typeParameters: List<PsiTypeParameter>
    get() = kids.filter { it.elementType == JavaElementType["TYPE_PARAMETER_LIST"] }.flatMap { it.kids.filterIsInstance<PsiTypeParameter>() }
}

class PsiModifierList : JavaCompositeElement(JavaElementType["MODIFIER_LIST"])
class PsiTypeParameter : PsiNamedJavaElement(JavaElementType["TYPE_PARAMETER"])

class PsiClass(type: IElementType = JavaElementType["CLASS"]) : PsiNamedJavaElement(type) {
  val lBrace: PsiElement? get() = kids.firstOrNull { it.isToken(JavaTokenType.LBRACE) }
  val rBrace: PsiElement? get() = kids.lastOrNull { it.isToken(JavaTokenType.RBRACE) }
  val isInterface: Boolean get() = kids.takeWhile { it !is PsiIdentifier }.any { it.isToken(JavaTokenType.INTERFACE_KEYWORD) }
  val innerClasses: List<PsiClass> get() = kids.filterIsInstance<PsiClass>()
  val fields: List<PsiField> get() = kids.filterIsInstance<PsiField>()

  /** `pkg.Outer.Inner` for a top-level class and the classes nested in it; null for local and anonymous ones. */
  val qualifiedName: String?
    get() = name?.let { own ->
      when (val p = parent) {
        is PsiJavaFile -> if (p.packageName.isEmpty()) own else "${p.packageName}.$own"
        is PsiClass -> p.qualifiedName?.let { "$it.$own" }
        else -> null
      }
    }
}

class PsiMethod : PsiNamedJavaElement(JavaElementType["METHOD"]) {
  val parameterList: PsiParameterList get() = kids.filterIsInstance<PsiParameterList>().first()
  val body: PsiCodeBlock? get() = kids.filterIsInstance<PsiCodeBlock>().firstOrNull()
}

abstract class PsiVariable(type: IElementType) : PsiNamedJavaElement(type)
class PsiField(type: IElementType = JavaElementType["FIELD"]) : PsiVariable(type)
class PsiLocalVariable : PsiVariable(JavaElementType["LOCAL_VARIABLE"])
class PsiParameter : PsiVariable(JavaElementType["PARAMETER"])

class PsiCodeBlock : JavaCompositeElement(JavaElementType["CODE_BLOCK"]) {
  val lBrace: PsiElement? get() = firstChild?.takeIf { it.isToken(JavaTokenType.LBRACE) }
  val rBrace: PsiElement? get() = lastChild?.takeIf { it.isToken(JavaTokenType.RBRACE) }
}

class PsiParameterList : JavaCompositeElement(JavaElementType["PARAMETER_LIST"])
class PsiExpressionList : JavaCompositeElement(JavaElementType["EXPRESSION_LIST"])
class PsiStatement(type: IElementType) : JavaCompositeElement(type)
class PsiExpression(type: IElementType = JavaElementType["EXPRESSION"]) : JavaCompositeElement(type)
class PsiPackageStatement : JavaCompositeElement(JavaElementType["PACKAGE_STATEMENT"])

class PsiImportStatement : JavaCompositeElement(JavaElementType["IMPORT_STATEMENT"]) {
  val importedName: String get() = names()
  val isOnDemand: Boolean get() = importedName.endsWith(".*")
  val isStatic: Boolean get() = kids.any { it.text == "static" }
}

class PsiJavaCodeReferenceElement : JavaCompositeElement(JavaElementType["JAVA_CODE_REFERENCE"]), PsiReference {
  override val element: PsiElement get() = this
  val referenceNameElement: PsiIdentifier? get() = kids.filterIsInstance<PsiIdentifier>().lastOrNull()
  val referenceName: String? get() = referenceNameElement?.text
  override val canonicalText: String get() = names()

  override fun resolve(): PsiElement? = JavaResolver.resolveReference(this)

  /**
   * Only an import is added and the reference keeps its own text, whereas the platform rewrites
   * the reference to name the class and leaves it qualified when an import would clash.
   */
  override fun bindToElement(element: PsiElement): PsiElement {
    val file = containingFile as PsiJavaFile
    if (resolve() == element) return this
    val (offset, before) = textRange.startOffset to file.textLength
    file.addImport((element as PsiClass).qualifiedName ?: error("Cannot import ${element.name}"))
    return file.findElementAt(offset + file.textLength - before)?.parents(true)?.firstOrNull { it is PsiJavaCodeReferenceElement } ?: this
  }
}

object JavaResolver {
  private val library = ConcurrentHashMap<Pair<Project, String>, Result<PsiClass>>()

  fun resolveReference(ref: PsiJavaCodeReferenceElement): PsiClass? {
    val names = ref.canonicalText.split('.')
    for (n in names.size downTo 1) {
      val head = if (n == 1) resolveName(ref, names[0]) else findClass(ref.containingFile as PsiJavaFile, names.take(n).joinToString("."))
      // PsiTypeParameter is no PsiClass in this stub, so a reference naming a type parameter
      // resolves to null; on the platform, type parameters are classes and the reference resolves
      // to the parameter.
      if (head != null) return names.drop(n).fold(head as? PsiClass) { c, name -> c?.innerClasses?.firstOrNull { it.name == name } }
    }
    return null
  }

  private fun resolveName(place: PsiElement, name: String): PsiElement? {
    for (scope in place.parents(false).takeWhile { it !is PsiFile }) {
      if (scope is PsiNamedJavaElement) scope.typeParameters.firstOrNull { it.name == name }?.let { return it }
      if (scope is PsiClass && scope.name == name) return scope
      (scope.kids + scope.kids.filterIsInstance<PsiStatement>().flatMap { it.kids }).firstOrNull { it is PsiClass && it.name == name }?.let { return it }
    }
    val file = place.containingFile as? PsiJavaFile ?: return null
    file.classes.firstOrNull { it.name == name }?.let { return it }
    val imports = file.importStatements.filter { !it.isStatic }
    imports.firstOrNull { !it.isOnDemand && it.importedName.substringAfterLast('.') == name }?.let { return findClass(file, it.importedName) }
    val packages = listOf(file.packageName) + imports.filter { it.isOnDemand }.map { it.importedName.removeSuffix(".*") } + "java.lang"
    return packages.firstNotNullOfOrNull { findClass(file, if (it.isEmpty()) name else "$it.$name") }
  }

  /** The JDK's classes named [name], those of `java.base` first. */
  fun findLibraryClasses(project: Project, name: String): List<PsiClass> =
    ModuleLayer.boot().modules().sortedBy { it.name != "java.base" }.flatMap { it.packages.sorted() }
      .filter { it.startsWith("java.") || it.startsWith("javax.") }.mapNotNull { findLibraryClass(project, "$it.$name") }

  /** The class with this qualified name: in [file], the project's Java files, or the JDK (`java.*`, `javax.*`). */
  private fun findClass(file: PsiJavaFile, qualifiedName: String): PsiClass? =
    (listOf(file) + PsiManager.getInstance(file.project).javaFiles).firstNotNullOfOrNull { f -> f.allClasses.firstOrNull { it.qualifiedName == qualifiedName } }
      ?: if (qualifiedName.startsWith("java.") || qualifiedName.startsWith("javax.")) findLibraryClass(file.project, qualifiedName) else null

  private fun findLibraryClass(project: Project, qualifiedName: String): PsiClass? =
    library.computeIfAbsent(project to qualifiedName) { runCatching { libraryClass(project, qualifiedName) } }.getOrNull()

  /**
   * Library classes are rebuilt from reflection as bare headers: no members, no supertypes and no
   * modifiers but public, and only java.* and javax.* names are looked up, unlike the platform's
   * compiled class stubs of every library.
   */
  private fun libraryClass(project: Project, qualifiedName: String): PsiClass {
    val cls = qualifiedName.indices.reversed().filter { qualifiedName[it] == '.' }.firstNotNullOf { dot ->
      val binary = qualifiedName.substring(0, dot + 1) + qualifiedName.substring(dot + 1).replace('.', '$')
      runCatching { Class.forName(binary, false, JavaResolver::class.java.classLoader) }.getOrNull()
    }
    val chain = generateSequence(cls) { it.enclosingClass }.toList().reversed()
    val text = "package ${cls.packageName};\n" + chain.joinToString("") { c ->
      val params = c.typeParameters.joinToString(", ") { it.name }.let { if (it.isEmpty()) "" else "<$it>" }
      "public ${if (c.isInterface) "interface" else "class"} ${c.simpleName}$params {"
    } + "}".repeat(chain.size)
    return (PsiFileFactory.getInstance(project).createFileFromText("${chain[0].simpleName}.java", JavaLanguage.INSTANCE, text) as PsiJavaFile).allClasses.last()
  }
}
