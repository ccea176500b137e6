// Stand-in for the IntelliJ Platform host: a marker for serialized settings properties.
package com.intellij.util.xmlb.annotations

annotation class Property(val surroundWithTag: Boolean = true)
