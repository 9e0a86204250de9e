/*
 * Defines action name strings in two groups: command actions such as mode, delay or JNI command
 * changes, and the basic start and stop actions.
 */
package win.fkey.netboost.service

// 合法 Action
const val TURN_OFF_AD_LIMIT_ACTION = "turn_off_ad_limit"
const val STOP_AD_NODE_ACTION = "stop_ad_node"
const val SET_VPN_MODE_ACTION = "set_vpn_mode"
const val SEND_JNI_CMD_ACTION = "vpn_send_jni_cmd"
const val CHANGE_CONNECT_MODE_ACTION = "change_connect_mode"
const val SET_AUTO_STOP_DELAY_ACTION = "set_auto_stop_delay"
const val ADD_SKIP_IP_DOMAINS_ACTION = "add_skip_ip_domains"

// 基础 Action（启动/停止）
const val START_ACTION = "start"
const val STOP_ACTION = "stop"
