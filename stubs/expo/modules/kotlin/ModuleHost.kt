// Stand-in for Expo's modules runtime: the host side. It creates the module's app context, calls
// the module's functions by name with the values JS passes, hands each declared event to a JS-side
// listener and runs the module's OnDestroy.
package expo.modules.kotlin

import android.content.Context
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData

class ModuleHost(
  context: Context,
  module: Module,
  onEvent: (name: String, body: Map<String, Any?>?) -> Unit = { _, _ -> },
) {
  val definition: ModuleDefinitionData

  init {
    module.appContext = AppContext(context)
    definition = module.definition()
    // JS only listens to the events that the module declares.
    module.eventListener = { name, body -> if (name in definition.events) onEvent(name, body) }
  }

  fun call(function: String, vararg args: Any?): Any? {
    val fn = requireNotNull(definition.functions[function]) { "${definition.name} has no function $function" }
    require(args.size == fn.arity) { "$function takes ${fn.arity} arguments, got ${args.size}" }
    return fn.call(args.toList())
  }

  fun destroy() = definition.onDestroy()
}
