package app.vpn

/**
 * An error a channel answers with its own code, message and details instead of the exception's
 * class name, text and stack trace.
 */
class PluginException(
    val code: String,
    override val message: String? = null,
    val details: Any? = null
) : Throwable()
