/*
 * Names the reasons an inline completion location can be skipped.
 */
package com.intellij.ml.inline.completion.impl.kit

enum class SkipLocationReason {
  AI_IGNORE,
  NOT_APPLICABLE,
  DISABLED_LANGUAGE,
  JS_IMPORT_STRING_LITERAL,
  COMMENT,
  JVM_ANNOTATION,
  DUBIOUS_TOKEN,
  KOTLIN_CODE_OUTSIDE_OF_PROJECT_SOURCES,
  PY_DOCSTRING_WITH_LLM_INLAY
}
