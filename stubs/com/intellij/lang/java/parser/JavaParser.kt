// Stand-in for the IntelliJ Platform host: a compact Java parser building a file's PSI, with error elements where the text is incomplete.
package com.intellij.lang.java.parser

import com.intellij.core.JavaPsiBundle
import com.intellij.lang.java.lexer.JavaLexer
import com.intellij.psi.*
import com.intellij.psi.JavaTokenType as T
import com.intellij.psi.tree.IElementType

private typealias N = PsiElement

/**
 * Recursive descent over the significant tokens. Whitespace and comments wait until the next token or node is
 * added, so no node starts or ends with them; a missing part is an empty error element right after the last token.
 */
class JavaParser(private val file: PsiJavaFile, private val text: String) {
  private class Tok(val type: IElementType, val start: Int, val end: Int)

  /**
   * Tokens are read into a list once and the PSI elements are built from it directly, whereas the
   * platform's JavaParser works through a PsiBuilder and separate declaration, statement and
   * expression parsers.
   */
  private val toks = ArrayList<Tok>().also { list ->
    val lexer = JavaLexer()
    lexer.start(text)
    while (lexer.tokenType != null) list += Tok(lexer.tokenType!!, lexer.tokenStart, lexer.tokenEnd).also { lexer.advance() }
  }
  private val sig = toks.indices.filter { toks[it].type != TokenType.WHITE_SPACE && toks[it].type !in COMMENTS }
  private var i = 0
  private var si = 0

  fun parseFile() {
    while (more()) when {
      at("package") -> node(file, PsiPackageStatement()) { advance(it); name(it); expect(it, ";", "expected.semicolon") }
      at("import") -> node(file, PsiImportStatement()) { advance(it); if (at("static")) advance(it); name(it); expect(it, ";", "expected.semicolon") }
      isClassStart() -> parseClass(file)
      at(";") -> advance(file)
      else -> {
        error(file, "expected.class.or.interface")
        while (more() && !isClassStart() && !at("import")) if (at("{")) junk(file) else advance(file)
      }
    }
    flush(file)
  }

  private fun more() = si < sig.size
  private fun tok(k: Int = 0): Tok? = sig.getOrNull(si + k)?.let { toks[it] }
  private fun str(k: Int = 0) = tok(k)?.let { text.substring(it.start, it.end) }
  private fun at(s: String, k: Int = 0) = str(k) == s
  private fun atType(type: IElementType, k: Int = 0) = tok(k)?.type == type
  private fun atIdent(k: Int = 0) = atType(T.IDENTIFIER, k)

  private fun leaf(t: Tok): N {
    val (s, l) = t.start to text.substring(t.start, t.end)
    return when (t.type) {
      TokenType.WHITE_SPACE -> PsiWhiteSpace(s, l)
      in COMMENTS -> PsiComment(t.type, s, l)
      T.IDENTIFIER -> PsiIdentifier(s, l)
      in LITERALS -> PsiLiteralExpression(t.type, s, l)
      in T.KEYWORDS.values -> PsiKeyword(t.type, s, l)
      else -> PsiJavaToken(t.type, s, l)
    }
  }

  private fun flush(parent: N) {
    val until = sig.getOrNull(si) ?: toks.size
    while (i < until) parent.add(leaf(toks[i++]))
  }

  private fun advance(parent: N) {
    flush(parent)
    parent.add(leaf(toks[i++]))
    si++
  }

  private fun expect(parent: N, s: String, key: String): Boolean = at(s).also { if (it) advance(parent) else error(parent, key) }
  private fun error(parent: N, key: String) {
    parent.add(PsiErrorElement(JavaPsiBundle.message(key), if (i > 0) toks[i - 1].end else 0))
  }

  private inline fun <E : N> node(parent: N, element: E, body: (E) -> Unit): E {
    flush(parent)
    element.start = tok()?.start ?: text.length
    body(element)
    parent.add(element)
    return element
  }

  /** Runs [part]; a token it does not take is unexpected, so parsing always moves on. */
  private inline fun progress(parent: N, part: () -> Unit) {
    val before = si
    part()
    if (si == before) junk(parent)
  }

  private fun comp(name: String) = JavaCompositeElement(JavaElementType[name])

  /** One unexpected token into an error element; a `{` takes its whole balanced block along. */
  private fun junk(parent: N) = node(parent, PsiErrorElement(JavaPsiBundle.message("unexpected.token"), 0)) {
    var depth = 0
    do {
      if (at("{")) depth++ else if (at("}")) depth--
      advance(it)
    } while (depth > 0 && more())
  }

  private fun name(parent: N) {
    if (!atIdent()) return error(parent, "expected.identifier")
    advance(parent)
    while (at(".") && (atIdent(1) || at("*", 1))) repeat(2) { advance(parent) }
  }

  private fun skipModifiers(k0: Int): Int {
    var k = k0
    while (true) k = when {
      str(k) in MODIFIERS -> k + 1
      at("@", k) && atIdent(k + 1) -> {
        k += 2
        while (at(".", k) && atIdent(k + 1)) k += 2
        if (at("(", k)) skipBalanced(k, "(", ")") ?: return k else k
      }
      else -> return k
    }
  }

  private fun skipBalanced(k0: Int, open: String, close: String): Int? {
    var depth = 0
    var k = k0
    while (tok(k) != null) {
      if (at(open, k)) depth++ else if (at(close, k) && --depth == 0) return k + 1
      if (open == "<" && str(k) in setOf(";", "{", "(", "=")) return null
      k++
    }
    return null
  }

  private fun skipType(k0: Int): Int? {
    var k = k0
    if (str(k) in PRIMITIVES) k++
    else if (atIdent(k)) {
      do {
        k++
        if (at("<", k)) k = skipBalanced(k, "<", ">") ?: return null
      } while (at(".", k) && atIdent(k + 1) && k++ > 0)
    } else return null
    while (at("[", k) && at("]", k + 1)) k += 2
    return if (at("...", k)) k + 1 else k
  }

  private fun isClassStart(): Boolean {
    val k = skipModifiers(0)
    return str(k) in setOf("class", "interface", "enum") || at("@", k) && at("interface", k + 1)
  }

  private fun isDeclarationStart(): Boolean {
    val k = skipModifiers(0)
    val t = skipType(k) ?: return false
    return atIdent(t) && (k > 0 || str(t + 1) in setOf(null, "=", ";", ",", ":", "[", ")", "}") || atIdent(t + 1))
  }

  private fun modifiers(parent: N) {
    if (skipModifiers(0) > 0) node(parent, PsiModifierList()) { list ->
      while (skipModifiers(0) > 0) {
        if (at("@")) node(list, comp("ANNOTATION")) { a -> advance(a); reference(a); if (at("(")) arguments(a) } else advance(list)
      }
    }
  }

  private fun typeParameters(parent: N) {
    if (at("<")) node(parent, comp("TYPE_PARAMETER_LIST")) { list ->
      advance(list)
      while (atIdent()) {
        node(list, PsiTypeParameter()) { p ->
          advance(p)
          if (at("extends")) node(p, comp("EXTENDS_BOUND_LIST")) { b -> do advance(b) while (type(b) && at("&")) }
        }
        if (at(",")) advance(list)
      }
      expect(list, ">", "expected.gt")
    }
  }

  private fun type(parent: N): Boolean {
    if (!at("?") && skipType(skipModifiers(0)) == null) return false
    node(parent, comp("TYPE")) { t ->
      modifiers(t)
      when {
        at("?") -> { advance(t); if (at("extends") || at("super")) { advance(t); type(t) } }
        str() in PRIMITIVES || at("var") && atIdent(1) -> advance(t)
        else -> reference(t)
      }
      while (at("[") && at("]", 1)) repeat(2) { advance(t) }
      if (at("...")) advance(t)
    }
    return true
  }

  private fun reference(parent: N, qualified: Boolean = true) = node(parent, PsiJavaCodeReferenceElement()) { r ->
    advance(r)
    while (qualified) {
      if (at("<")) typeArguments(r)
      if (at(".") && atIdent(1)) repeat(2) { advance(r) } else break
    }
  }

  private fun typeArguments(parent: N) = node(parent, comp("REFERENCE_PARAMETER_LIST")) { args ->
    advance(args)
    while (type(args) && at(",")) advance(args)
    expect(args, ">", "expected.gt")
  }

  private fun parseClass(parent: N) = node(parent, PsiClass()) { c ->
    modifiers(c)
    if (at("@")) advance(c)
    val isEnum = at("enum")
    advance(c)
    if (atIdent()) advance(c) else error(c, "expected.identifier")
    typeParameters(c)
    while (at("extends") || at("implements")) node(c, comp("REFERENCE_LIST")) { l ->
      do { advance(l); if (atIdent()) reference(l) } while (at(","))
    }
    if (at("{")) classBody(c, isEnum) else error(c, "expected.lbrace")
  }

  private fun classBody(c: N, isEnum: Boolean) {
    advance(c)
    while (isEnum && atIdent()) {
      node(c, PsiField(JavaElementType["ENUM_CONSTANT"])) { e ->
        advance(e)
        if (at("(")) arguments(e)
      }
      if (at(",")) advance(c) else break
    }
    if (isEnum && at(";")) advance(c)
    while (more() && !at("}")) progress(c) { member(c) }
    expect(c, "}", "expected.rbrace")
  }

  private fun member(c: N) {
    val k = skipModifiers(0)
    val afterTypeParameters = if (at("<", k)) skipBalanced(k, "<", ">") ?: k else k
    val typeEnd = skipType(afterTypeParameters)
    when {
      at(";") -> advance(c)
      at("{") || at("static") && at("{", 1) -> { if (at("static")) advance(c); codeBlock(c) }
      isClassStart() -> parseClass(c)
      atIdent(afterTypeParameters) && at("(", afterTypeParameters + 1) -> method(c, constructor = true)
      typeEnd != null && atIdent(typeEnd) && at("(", typeEnd + 1) -> method(c, constructor = false)
      typeEnd != null && atIdent(typeEnd) -> {
        node(c, PsiField()) { f -> modifiers(f); typeParameters(f); type(f); declarators(f); if (at(";")) advance(f) }
        if (str(-1) != ";") error(c, "expected.semicolon")
      }
      else -> junk(c)
    }
  }

  /** A method or constructor; without a body or `;` the error follows the method. */
  private fun method(c: N, constructor: Boolean) {
    var complete = false
    node(c, PsiMethod()) { m ->
      modifiers(m)
      typeParameters(m)
      if (!constructor) type(m)
      advance(m)
      parameterList(m)
      if (at("throws")) node(m, comp("THROWS_LIST")) { l -> do { advance(l); if (atIdent()) reference(l) } while (at(",")) }
      complete = at("{") || at(";")
      if (at("{")) codeBlock(m) else if (at(";")) advance(m)
    }
    if (!complete) error(c, "expected.lbrace.or.semicolon")
  }

  private fun parameterList(parent: N) = node(parent, PsiParameterList()) { l ->
    advance(l)
    while (isDeclarationStart()) {
      node(l, PsiParameter()) { p -> modifiers(p); type(p); advance(p) }
      if (at(",")) advance(l) else break
    }
    expect(l, ")", "expected.rparen")
  }

  private fun declarators(v: N) {
    do {
      if (at(",")) advance(v)
      if (atIdent()) advance(v) else return error(v, "expected.identifier")
      while (at("[") && at("]", 1)) repeat(2) { advance(v) }
      if (at("=")) {
        advance(v)
        if (!expression(v)) return error(v, "expected.expression")
      }
    } while (at(","))
  }

  private fun localVariable(parent: N) = node(parent, PsiLocalVariable()) { v -> modifiers(v); type(v); declarators(v) }

  private fun codeBlock(parent: N) = node(parent, PsiCodeBlock()) { b ->
    advance(b)
    while (more() && !at("}")) progress(b) { statement(b) }
    expect(b, "}", "expected.rbrace")
  }

  private fun stmt(parent: N, name: String, body: (PsiStatement) -> Unit) = node(parent, PsiStatement(JavaElementType[name]), body)

  /** A statement ending with `;`; when it is missing, the error follows the statement unless it already has one. */
  private fun simple(parent: N, name: String, body: (PsiStatement) -> Unit) {
    var missing = false
    stmt(parent, name) { s ->
      body(s)
      if (at(";")) advance(s) else missing = generateSequence(s.lastChild) { it.lastChild }.none { it is PsiErrorElement }
    }
    if (missing) error(parent, "expected.semicolon")
  }

  private fun statement(b: N) {
    val word = str()
    when {
      word == "{" -> stmt(b, "BLOCK_STATEMENT") { codeBlock(it) }
      word == ";" -> stmt(b, "EMPTY_STATEMENT") { advance(it) }
      // `else`, `catch`, `finally` and the `while` of `do` come as statements of their own
      word in CONTROL -> stmt(b, word!!.uppercase() + "_STATEMENT") { s ->
        advance(s)
        if (at("(")) header(s)
        if (more() && !at("}")) statement(s)
      }
      word in JUMPS -> simple(b, word!!.uppercase() + "_STATEMENT") { s -> advance(s); expression(s) }
      // Case values are taken as raw tokens up to the colon or arrow, without the expression or
      // label-list elements that the platform builds for them.
      word == "case" || word == "default" -> stmt(b, "SWITCH_LABEL_STATEMENT") { s ->
        while (more() && !at(":") && !at("->") && !at("}")) advance(s)
        expect(s, if (at("->")) "->" else ":", "expected.colon")
      }
      isClassStart() -> stmt(b, "DECLARATION_STATEMENT") { parseClass(it) }
      isDeclarationStart() -> simple(b, "DECLARATION_STATEMENT") { localVariable(it) }
      startsOperand() -> simple(b, "EXPRESSION_STATEMENT") { expression(it) }
      else -> junk(b)
    }
  }

  private fun header(s: N) {
    advance(s)
    while (more() && !at(")")) {
      if (isDeclarationStart()) localVariable(s) else expression(s)
      if (str() in setOf(";", ":", ",")) advance(s) else break
    }
    expect(s, ")", "expected.rparen")
  }

  private fun startsOperand(): Boolean {
    val t = tok() ?: return false
    return t.type == T.IDENTIFIER || t.type in LITERALS || str() in PREFIX_OPS ||
           str() in setOf("(", "{", "new", "this", "super", "switch") || str() in PRIMITIVES
  }

  /**
   * Operators and operands go flat into one PsiExpression with no nesting by precedence, while the
   * platform builds binary, assignment, conditional and lambda expressions as nested elements of
   * their own.
   */
  private fun expression(parent: N): Boolean {
    if (!startsOperand()) return false
    node(parent, PsiExpression()) { e ->
      operand(e)
      while (true) {
        if (at("instanceof")) {
          advance(e)
          if (!type(e)) error(e, "expected.type") else if (atIdent()) advance(e)
          continue
        }
        if (str() !in BINARY_OPS) break
        var lambda = false
        while (str() in BINARY_OPS || str() in PREFIX_OPS) { lambda = at("->"); advance(e) }
        if (lambda && at("{")) codeBlock(e) else if (!startsOperand()) { error(e, "expected.expression"); break } else operand(e)
      }
    }
    return true
  }

  private fun operand(e: N) {
    while (str() in PREFIX_OPS) advance(e)
    val t = tok() ?: return
    val s = str()!!
    when {
      s == "new" -> node(e, PsiExpression(JavaElementType["NEW_EXPRESSION"])) { n ->
        advance(n)
        if (!type(n)) error(n, "expected.identifier")
        while (at("[")) brackets(n)
        if (at("(")) arguments(n)
        if (at("{")) if (str(-1) == "]") arrayInitializer(n) else node(n, PsiClass(JavaElementType["ANONYMOUS_CLASS"])) { classBody(it, false) }
      }
      s == "(" -> {
        node(e, PsiExpression(JavaElementType["PARENTH_EXPRESSION"])) { p ->
          advance(p)
          while (more() && !at(")")) {
            if (!expression(p)) break
            if (at(",")) advance(p) else break
          }
          expect(p, ")", "expected.rparen")
        }
        // A parenthesised part followed by an operand counts as a cast only by appending that
        // operand to the same expression, with no type-cast element as the platform makes.
        if (startsOperand() && str() !in PREFIX_OPS) return operand(e) // a cast
      }
      s == "{" -> arrayInitializer(e)
      s == "switch" -> node(e, PsiExpression(JavaElementType["SWITCH_EXPRESSION"])) { w -> advance(w); if (at("(")) header(w); if (at("{")) codeBlock(w) }
      t.type == T.IDENTIFIER && s[0].isUpperCase() && s.any { it.isLowerCase() } && (at(".", 1) || at("::", 1)) -> reference(e, qualified = false)
      else -> advance(e)
    }
    // Member access, calls, indexing and postfix operators are appended to the same node as the
    // operand, where the platform wraps each in its own reference, call, array-access or postfix
    // expression.
    while (true) when {
      at(".") -> {
        advance(e)
        if (more() && !at("(")) advance(e)
      }
      at("(") -> arguments(e)
      at("[") -> brackets(e)
      at("++") || at("--") -> advance(e)
      at("::") -> { advance(e); if (atIdent() || at("new")) advance(e) }
      else -> return
    }
  }

  private fun arguments(parent: N) = node(parent, PsiExpressionList()) { l ->
    advance(l)
    while (!at(")")) {
      if (!expression(l)) error(l, "expected.expression")
      if (at(",")) advance(l) else break
    }
    expect(l, ")", "expected.rparen")
  }

  private fun brackets(parent: N) = node(parent, PsiExpression(JavaElementType["ARRAY_INDEX"])) { a ->
    advance(a)
    expression(a)
    expect(a, "]", "expected.rbracket")
  }

  private fun arrayInitializer(parent: N): N = node(parent, PsiExpression(JavaElementType["ARRAY_INITIALIZER"])) { a ->
    advance(a)
    while (expression(a) && at(",")) advance(a)
    expect(a, "}", "expected.rbrace")
  }

  companion object {
    private val COMMENTS = setOf(T.END_OF_LINE_COMMENT, T.C_STYLE_COMMENT)
    private val LITERALS = setOf(T.INTEGER_LITERAL, T.LONG_LITERAL, T.DOUBLE_LITERAL, T.CHARACTER_LITERAL,
                                 T.STRING_LITERAL, T.TEXT_BLOCK_LITERAL, T.TRUE_KEYWORD, T.FALSE_KEYWORD, T.NULL_KEYWORD)
    private val MODIFIERS = "public protected private static final abstract native synchronized transient volatile strictfp default sealed".split(' ')
    private val CONTROL = "if else for while do switch synchronized try catch finally".split(' ')
    private val JUMPS = "return throw break continue assert".split(' ')
    private val PRIMITIVES = "boolean byte char short int long float double void".split(' ')
    private val PREFIX_OPS = "! ~ + - ++ --".split(' ')
    private val BINARY_OPS = "= + - * / % & | ^ ? : < > == != <= >= && || += -= *= /= %= &= |= ^= << ->".split(' ')
  }
}
