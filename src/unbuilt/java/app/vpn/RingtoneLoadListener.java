/*
 * Callback for a SoundPool load that starts looping playback only if the load still matches the
 * ringtone player's current sound id and pool. It then stores the resulting stream id back on that
 * player.
 */
package app.vpn;

import android.media.SoundPool;
import android.util.Log;

import ringtone.VoiceCallRingtone;

public final class RingtoneLoadListener implements SoundPool.OnLoadCompleteListener {

    public final int soundId;
    public final String ringtoneName;
    public final VoiceCallRingtone ringtone;

    public RingtoneLoadListener(int soundId, VoiceCallRingtone ringtone, String ringtoneName) {
        this.soundId = soundId;
        this.ringtone = ringtone;
        this.ringtoneName = ringtoneName;
    }

    @Override
    public final void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        VoiceCallRingtone player = this.ringtone;
        // Ignore loads that belong to an older request or another pool
        if (soundId == player.currentSoundId && soundPool == player.soundPool) {
            String name = this.ringtoneName;
            // A nonzero status means the load failed; it is logged and streamId on the player is
            // left untouched.
            if (status != 0) {
                Log.e("VoiceCallRingtone", "Failed to load " + name + " ringtone, status=" + status);
                return;
            }
            // Plays at full left and right volume with priority 1, a loop count of -1 so it
            // repeats until stopped, and normal rate.
            int streamId = soundPool.play(sampleId, 1.0f, 1.0f, 1, -1, 1.0f);
            // The id is stored even when it is 0, which SoundPool returns when playback did not
            // start.
            player.streamId = streamId;
            if (streamId == 0) {
                Log.e("VoiceCallRingtone", "Failed to start " + name + " ringtone stream");
            } else {
                Log.i("VoiceCallRingtone", "Started " + name + " ringtone");
            }
        }
    }
}
