// Stand-in for the IntelliJ Platform host: light services, created once on first request.
package com.intellij.openapi.components

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import java.util.concurrent.ConcurrentHashMap

@Retention(AnnotationRetention.RUNTIME)
annotation class Service(vararg val value: Level = []) {
  enum class Level { APP, PROJECT }
}

@Retention(AnnotationRetention.RUNTIME)
annotation class State(val name: String, val storages: Array<Storage> = [])

@Retention(AnnotationRetention.RUNTIME)
annotation class Storage(
  val value: String = "",
  val exportable: Boolean = false,
  val roamingType: RoamingType = RoamingType.DEFAULT,
  val deprecated: Boolean = false,
)

enum class RoamingType { DEFAULT, DISABLED }

/** Holds the services of the application or of one project; each gets a scope of its own. */
class ServiceContainer(private val project: Project?) {
  private val services = ConcurrentHashMap<Class<*>, Any>()
  private val scopes = mutableListOf<CoroutineScope>()

  fun <T : Any> get(serviceClass: Class<T>): T = serviceClass.cast(services[serviceClass] ?: synchronized(this) {
    services.getOrPut(serviceClass) { create(serviceClass) }
  })

  private fun create(serviceClass: Class<*>): Any {
    // Any class with such a constructor is created on request, whether it has @Service or not,
    // where the platform creates only registered or @Service classes.
    val constructor = serviceClass.declaredConstructors.single { c ->
      c.parameterTypes.all { it == CoroutineScope::class.java || it == Project::class.java }
    }
    constructor.isAccessible = true
    val args = constructor.parameterTypes.map {
      if (it == Project::class.java) project
      else CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineName(serviceClass.name)).also { s -> scopes += s }
    }
    return constructor.newInstance(*args.toTypedArray())
  }

  fun dispose() {
    scopes.forEach { it.cancel() }
    services.values.filterIsInstance<Disposable>().forEach { it.dispose() }
  }
}

inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().getService(T::class.java)

inline fun <reified T : Any> Project.service(): T = getService(T::class.java)
