// Stand-in for the IntelliJ Platform host: the language-neutral text attribute keys.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.colors.TextAttributesKey.Companion.createTextAttributesKey

object DefaultLanguageHighlighterColors {
  @JvmField val IDENTIFIER = createTextAttributesKey("DEFAULT_IDENTIFIER")
  @JvmField val CLASS_NAME = createTextAttributesKey("DEFAULT_CLASS_NAME", IDENTIFIER)
  @JvmField val CLASS_REFERENCE = createTextAttributesKey("DEFAULT_CLASS_REFERENCE", CLASS_NAME)
  @JvmField val INTERFACE_NAME = createTextAttributesKey("DEFAULT_INTERFACE_NAME", CLASS_NAME)
  @JvmField val INSTANCE_FIELD = createTextAttributesKey("DEFAULT_INSTANCE_FIELD", IDENTIFIER)
  @JvmField val STATIC_FIELD = createTextAttributesKey("DEFAULT_STATIC_FIELD", IDENTIFIER)
  @JvmField val FUNCTION_DECLARATION = createTextAttributesKey("DEFAULT_FUNCTION_DECLARATION", IDENTIFIER)
  @JvmField val FUNCTION_CALL = createTextAttributesKey("DEFAULT_FUNCTION_CALL", IDENTIFIER)
  @JvmField val PARAMETER = createTextAttributesKey("DEFAULT_PARAMETER", IDENTIFIER)
  @JvmField val LOCAL_VARIABLE = createTextAttributesKey("DEFAULT_LOCAL_VARIABLE", IDENTIFIER)
}
