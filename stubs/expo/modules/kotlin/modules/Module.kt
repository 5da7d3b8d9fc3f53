// Stand-in for Expo's modules runtime: the base class of a native module. The host (ModuleHost)
// hands it the app context and the listener that its events go to.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext
    internal set
  internal var eventListener: (String, Map<String, Any?>?) -> Unit = { _, _ -> }

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>? = null) = eventListener(name, body)

  // Functions with parameters: JS passes the values as they are, in order.
  @Suppress("UNCHECKED_CAST")
  fun <P0, R> ModuleDefinitionBuilder.Function(name: String, body: (P0) -> R) =
    function(name, 1) { body(it[0] as P0) }

  @Suppress("UNCHECKED_CAST")
  fun <P0, P1, P2, P3, R> ModuleDefinitionBuilder.Function(name: String, body: (P0, P1, P2, P3) -> R) =
    function(name, 4) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3) }
}
