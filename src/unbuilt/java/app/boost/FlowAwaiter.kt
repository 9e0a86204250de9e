/*
 * Casts the held D8.p_2 to D8.q_2 and returns what j() gives; any other type makes the cast throw
 * ClassCastException.
 */
package app.boost

class FlowAwaiter(private val flow: D8.p_2) {
    suspend fun await(): Any? {
        return (flow as D8.q_2).j()
    }
}
