// Stand-in for the IntelliJ Platform host: the typed fields of ML log events.
package com.intellij.platform.ml.logs.schema

abstract class EventField<T>(val name: String, val description: () -> String) {
  open infix fun with(data: T): EventPair<T> = EventPair(this, data)

  override fun toString(): String = name
}

data class EventPair<T>(val field: EventField<T>, val data: T)

class DoubleEventField(name: String, description: () -> String) : EventField<Double>(name, description)

class EnumEventField<T : Enum<*>>(name: String, description: () -> String, val enumClass: Class<T>) : EventField<T>(name, description) {
  companion object {
    inline fun <reified T : Enum<*>> of(name: String, noinline description: () -> String): EnumEventField<T> =
      EnumEventField(name, description, T::class.java)
  }
}

/** The fields an object event may hold. */
class ObjectDescription(val fields: List<EventField<*>>)

class ObjectEventData(val values: List<EventPair<*>>) {
  override fun toString(): String = values.joinToString(prefix = "{", postfix = "}") { "${it.field}=${it.data}" }
}

class ObjectEventField(name: String, description: () -> String, val objectDescription: ObjectDescription) :
  EventField<ObjectEventData>(name, description) {
  /** Only the fields of [objectDescription] are accepted. */
  override fun with(data: ObjectEventData): EventPair<ObjectEventData> {
    require(data.values.all { it.field in objectDescription.fields }) { "$data holds a field not described in $name" }
    return super.with(data)
  }
}
