// Stand-in for the IntelliJ Platform host: starts the IDE with the plug-in and plays one short session in a
// Java editor, as a user would: a proposal entered through the Mock service, typing, accepting.
package com.intellij.idea

import com.intellij.codeInsight.inline.completion.InlineCompletion
import com.intellij.ide.plugins.PluginHost
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionDiagnosticsMockService
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.testFramework.LightVirtualFile
import kotlin.system.exitProcess

private const val SOURCE = """package demo;

class Greeter {
  void greet(String name) {
    
  }
}
"""

fun main() {
  val project = PluginHost.openProject("example")
  val document = FileDocumentManager.getInstance().getDocument(LightVirtualFile("Greeter.java", SOURCE))
  val editor = EditorFactory.getInstance().createEditor(document, project) as EditorImpl
  val handler = InlineCompletion.getHandlerOrNull(editor)!!
  editor.caretModel.moveToOffset(SOURCE.indexOf("\n  }") )

  MLCompletionDiagnosticsMockService.getInstance().addMockResponse("ystem.out.println(List.of(name));", 0.9)
  editor.type("S")
  handler.waitUntilIdle()
  println("Shown after typing 'S':")
  handler.shownElements.forEach { println("  ${it.javaClass.simpleName}: \"${it.text}\"") }

  handler.insert()
  handler.waitUntilIdle()
  println("Document after accepting:")
  println(document.text)
  exitProcess(0)
}
