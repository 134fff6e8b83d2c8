// Stand-in for the Expo host's module API (expo-modules-core), which can't run here: only the
// members VirtualLiftModule calls, plus the host side that creates the context, calls a function
// by its name and hears the events.
package expo.modules.kotlin.modules

import android.content.Context

/** What the host hands a module: its Android context, and where the module's events go. */
class AppContext(
    val reactContext: Context?,
    val onEvent: (name: String, body: Map<String, Any?>?) -> Unit
)

abstract class Module {
    lateinit var appContext: AppContext

    fun sendEvent(name: String, body: Map<String, Any?>? = null) = appContext.onEvent(name, body)

    abstract fun definition(): ModuleDefinition
}

/** Collects the module's name, events and functions; the host calls a function with [call]. */
class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
    var name: String = ""
        private set
    val events = mutableListOf<String>()
    private val functions = mutableMapOf<String, (List<Any?>) -> Any?>()

    init {
        block()
    }

    fun Name(name: String) {
        this.name = name
    }

    fun Events(vararg names: String) {
        events += names
    }

    fun <R> Function(name: String, body: () -> R) {
        functions[name] = { body() }
    }

    @Suppress("UNCHECKED_CAST")
    fun <P0, P1, P2, P3, P4, P5, P6, P7, R> Function(
        name: String,
        body: (P0, P1, P2, P3, P4, P5, P6, P7) -> R
    ) {
        functions[name] = { a ->
            body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3, a[4] as P4, a[5] as P5, a[6] as P6, a[7] as P7)
        }
    }

    /** Calls the function [name] as JavaScript would; what it throws reaches the caller. */
    fun call(name: String, vararg args: Any?): Any? {
        val function = functions[name] ?: throw IllegalArgumentException("No function $name in module ${this.name}")
        return function(args.toList())
    }
}
