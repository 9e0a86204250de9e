package report

import java.util.concurrent.atomic.AtomicInteger

/**
 * Where event reports go: the base URLs tried in turn from [index], the last one that worked, and
 * the Authorization header value. [peekLogIndex] counts the peek logs sent.
 */
class ReportTargets(val urls: List<String>, val authorization: String?) {
    @Volatile
    var index: Int = 0

    val peekLogIndex: AtomicInteger = AtomicInteger(0)
}
