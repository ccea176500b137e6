// Stand-in for the IntelliJ Platform host: starts the IDE with the plug-in and plays one short session in a
// Java editor, as a user would: proposals entered through the Mock service, typing, accepting, a completion
// popup, and a conflicting plugin installed and removed.
package com.intellij.idea

import com.intellij.codeInsight.completion.CodeCompletionHandlerBase
import com.intellij.codeInsight.inline.completion.InlineCompletion
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.ide.plugins.IdeaPluginDescriptorImpl
import com.intellij.ide.plugins.PluginHost
import com.intellij.ide.plugins.PluginInstaller
import com.intellij.ml.inline.completion.impl.MLCompletionUxMode
import com.intellij.ml.inline.completion.impl.configuration.MLCompletionSettings
import com.intellij.ml.inline.completion.impl.diagnostic.MLCompletionDiagnosticsMockService
import com.intellij.ml.inline.completion.impl.diagnostic.ui.isMLCompletionDiagnosticsEnabled
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.testFramework.LightVirtualFile
import kotlin.system.exitProcess

private const val NAMES = "package util;\n\npublic class Names {\n  public static String upper(String s) { return s; }\n}\n"
private const val GREETER = """package demo;

class Greeter {
  void greet(String name) {
    
  }

  int size(String name) {
    return ;
  }
}
"""

fun main() {
  val project = PluginHost.openProject("example")
  // The diagnostics views record only while they are shown, so the tool window opens before the session.
  val diagnostics = isMLCompletionDiagnosticsEnabled()
  if (diagnostics) ToolWindowManager.getInstance(project).getToolWindow("ML Completion Diagnostics")!!.show()
  FileDocumentManager.getInstance().getDocument(LightVirtualFile("Names.java", NAMES))
  val document = FileDocumentManager.getInstance().getDocument(LightVirtualFile("Greeter.java", GREETER))
  val editor = EditorFactory.getInstance().createEditor(document, project) as EditorImpl
  val handler = InlineCompletion.getHandlerOrNull(editor)!!
  val mock = MLCompletionDiagnosticsMockService.getInstance()
  fun printShown(title: String) {
    handler.waitUntilIdle()
    println("$title:")
    handler.shownElements.forEach { println("  ${it.javaClass.simpleName}: \"${it.text}\"") }
  }

  editor.caretModel.moveToOffset(GREETER.indexOf("\n  }"))
  mock.addMockResponse("ystem.out.println(Names.upper(name));", 0.9)
  editor.type("S")
  printShown("Shown after typing 'S'")
  handler.insert()
  handler.waitUntilIdle()
  Thread.sleep(500) // the import is added in the background
  println("Document after accepting:\n${document.text}")

  mock.clearMock()
  MLCompletionSettings.getInstance().state.uxMode = MLCompletionUxMode.LookupItemWhenCollision
  editor.caretModel.moveToOffset(document.text.indexOf("return ") + "return ".length)
  mock.addMockResponse("ame.length()", 0.9)
  editor.type("n")
  printShown("Shown after typing 'n'")
  val lookup = CodeCompletionHandlerBase().invokeCompletion(project, editor, listOf(LookupElementBuilder.create("name")))!!
  println("Completion popup: ${lookup.items.map { lookup.getItemPresentation(it).itemText }}")
  lookup.currentItem = lookup.items.first { it.lookupString != "name" }
  printShown("Shown with the ML item selected")
  lookup.currentItem = lookup.items.first { it.lookupString == "name" }
  printShown("Shown with the item 'name' selected")
  lookup.hide()

  val conflicting = IdeaPluginDescriptorImpl(PluginId.getId("com.tabnine.TabNine"), "Tabnine")
  // Nothing is downloaded or loaded: the stub installer only adds the descriptor to the list and
  // tells its listeners, unlike a real install.
  PluginInstaller.install(conflicting)
  PluginInstaller.uninstall(conflicting)
  // Unlike the real IDE, which runs until the user quits, the process ends here unless diagnostics
  // are enabled.
  if (!diagnostics) exitProcess(0)
}
