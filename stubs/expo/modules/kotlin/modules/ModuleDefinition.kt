// Stand-in for Expo's modules runtime: the DSL a module describes itself with, and what it builds.
package expo.modules.kotlin.modules

/**
 * Only an arity and a raw call here; Expo's runtime converts JS arguments to the declared
 * parameter types.
 */
class ModuleFunction(val arity: Int, val call: (List<Any?>) -> Any?)

class ModuleDefinitionData(
  val name: String,
  val events: Set<String>,
  val functions: Map<String, ModuleFunction>,
  val onDestroy: () -> Unit,
)

class ModuleDefinitionBuilder {
  private var name = ""
  private val events = mutableSetOf<String>()
  private val functions = mutableMapOf<String, ModuleFunction>()
  private var onDestroy: () -> Unit = {}

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  fun <R> Function(name: String, body: () -> R) = function(name, 0) { body() }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  internal fun function(name: String, arity: Int, call: (List<Any?>) -> Any?) {
    functions[name] = ModuleFunction(arity, call)
  }

  internal fun build() = ModuleDefinitionData(name, events, functions, onDestroy)
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block).build()
