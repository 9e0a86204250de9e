/*
 * Holds the reporting parameters for one module, with defaults that @JvmOverloads exposes to Java
 * as shorter constructors; each instance gets its own fresh dynamicFields map.
 */
package app.boost

import java.util.HashMap

data class ItemsParamConfig @JvmOverloads constructor(
    @kotlin.jvm.JvmField val module: String,
    @kotlin.jvm.JvmField val category: String = "fkey",
    @kotlin.jvm.JvmField val level: String = "info",
    @kotlin.jvm.JvmField val dynamicFields: MutableMap<String, Any> = HashMap<String, Any>(),
    @kotlin.jvm.JvmField var useDynamicFields: Boolean = false
)
