package app.util

import io.flutter.plugin.common.BasicMessageChannel
import win.fkey.netboost.FkeyCorePigeonPigeonUtils

/**
 * Answers one channel call from a Result: [value] on success, the error list on failure. mode
 * only tells the calls apart; every mode replies the same way.
 */
class ReplyCallback(
    val reply: BasicMessageChannel.Reply<Any?>,
    val mode: Int
) : (Result<Any?>) -> Unit {
    override fun invoke(result: Result<Any?>) {
        val error = result.exceptionOrNull()
        reply.reply(if (error != null) FkeyCorePigeonPigeonUtils.wrapError(error) else listOf(result.getOrNull()))
    }
}
