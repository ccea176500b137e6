// Stand-in for the IntelliJ Platform host: the start of the IDE, which reads each plugin's
// META-INF/plugin.xml from the class path and registers its extensions and listeners.
package com.intellij.ide.plugins

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectImpl
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.startup.ProjectActivity
import kotlinx.coroutines.runBlocking
import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory

object PluginHost {
  private val CLASS_ATTRIBUTES = listOf("implementation", "implementationClass", "factoryClass", "instance")

  private class Extension(val attributes: Map<String, String>) {
    val instance: Any? by lazy { CLASS_ATTRIBUTES.firstNotNullOfOrNull { attributes[it] }?.let(::instantiate) }
  }

  private val extensionsByPoint = mutableMapOf<String, MutableList<Extension>>()
  private val projectListenerClasses = mutableListOf<Pair<String, String>>()
  private var started = false

  /** Loads every plugin.xml once; later calls do nothing. */
  @Synchronized
  fun start() {
    if (started) return
    started = true
    val factory = DocumentBuilderFactory.newInstance()
    for (url in PluginHost::class.java.classLoader.getResources("META-INF/plugin.xml")) {
      url.openStream().use { register(factory.newDocumentBuilder().parse(it).documentElement) }
    }
  }

  /**
   * Only extensions and projectListeners are read here; the platform also registers application
   * listeners and actions from plugin.xml.
   */
  private fun register(root: Element) {
    for (section in root.childElements()) {
      when (section.tagName) {
        "extensions" -> {
          val namespace = section.getAttribute("defaultExtensionNs")
          for (element in section.childElements()) {
            val attributes = (0 until element.attributes.length).associate { element.attributes.item(it).let { a -> a.nodeName to a.nodeValue } }
            extensionsByPoint.getOrPut("$namespace.${element.tagName}") { mutableListOf() }.add(Extension(attributes))
          }
        }
        "projectListeners" -> section.childElements().forEach {
          projectListenerClasses += it.getAttribute("topic") to it.getAttribute("class")
        }
      }
    }
  }

  /** Instances of the extensions registered for [pointName], each created once. */
  fun extensions(pointName: String): List<Any> {
    start()
    return synchronized(this) { extensionsByPoint[pointName].orEmpty().toList() }.mapNotNull { it.instance }
  }

  /** The attributes of every extension registered for [pointName], for points that take no class. */
  fun extensionAttributes(pointName: String): List<Map<String, String>> {
    start()
    return synchronized(this) { extensionsByPoint[pointName].orEmpty().map { it.attributes } }
  }

  /** New listener instances for a project that is being opened, paired with their topics. */
  fun createProjectListeners(): List<Pair<String, Any>> {
    start()
    return projectListenerClasses.map { (topic, cls) -> topic to instantiate(cls) }
  }

  /** Opens a project as the IDE does: registers it and runs the post-startup activities. */
  fun openProject(name: String): Project {
    start()
    val project = ProjectImpl(name)
    ProjectManager.getInstance().opened(project)
    // The activities run one by one and all finish before the project is returned; the platform
    // runs them in the background once the project is open.
    runBlocking {
      extensions("com.intellij.postStartupActivity").forEach { (it as ProjectActivity).execute(project) }
    }
    return project
  }

  private fun instantiate(className: String): Any {
    val cls = Class.forName(className.trim(), true, PluginHost::class.java.classLoader)
    cls.declaredFields.firstOrNull { it.name == "INSTANCE" && it.type == cls }?.let { return it.get(null) }
    return cls.getDeclaredConstructor().also { it.isAccessible = true }.newInstance()
  }

  private fun Element.childElements(): List<Element> =
    (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>()
}
