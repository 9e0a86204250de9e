/*
 * One notification built from an FCM data map: its type, its data, and its content as a string
 * resource (audio, sticker) or as plain text. shouldShow applies the user's settings and the call
 * state: nothing shows with local notifications off or do-not-disturb on, and an active or
 * starting call hides further call invitations.
 */
package core

class NotificationData(
    val type: String,
    val data: Map<String, String>,
    val contentResId: Int? = null,
    val notificationContent: String = "",
) {
    fun shouldShow(isDnd: Boolean, isLocalNotif: Boolean, callActive: Boolean): Boolean =
        isLocalNotif && !isDnd && !(callActive && type == "call_invitation")
}
