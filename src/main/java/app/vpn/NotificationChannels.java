/*
 * Fixed, ordered list of notification channel id strings, held as one static constant that is
 * built when the class loads.
 */
package app.vpn;

import java.util.Arrays;

import java.util.List;

public abstract class NotificationChannels {
    public static final List<String> CHANNEL_IDS = Arrays.asList(new String[]{"general_channel", "chat_channel", "voice_call_channel", "voice_call_incoming_channel", "voice_call_incoming_channel_v2", "voice_call_incoming_channel_v4", "missed_call_channel", "voice_call_connected_channel"});
}
