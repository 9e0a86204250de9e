/*
 * Defines the action strings for the status, node, result and event broadcasts.
 */
package win.fkey.netboost.service

const val STATUS_BROADCAST = "win.fkey.netboost.STATUS"

// 节点相关广播 Action
const val NODE_BROADCAST = "win.fkey.netboost.NODE_BROADCAST"

// 结果广播
const val BOOST_RESULT_BROADCAST = "win.fkey.netboost.BOOST_RESULT"

// 事件广播
const val EVENT_BROADCAST = "win.fkey.netboost.EVENT"
