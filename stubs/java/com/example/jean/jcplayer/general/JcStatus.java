// Stand-in for the JcPlayer library (com.example.jean.jcplayer): the player state passed to listeners.
package com.example.jean.jcplayer.general;

import com.example.jean.jcplayer.model.JcAudio;

public class JcStatus {

    private final JcAudio jcAudio;
    private final long currentPosition;
    private final long duration;

    public JcStatus(JcAudio jcAudio, long currentPosition, long duration) {
        this.jcAudio = jcAudio;
        this.currentPosition = currentPosition;
        this.duration = duration;
    }

    public JcAudio getJcAudio() {
        return jcAudio;
    }

    /** Position in milliseconds. */
    public long getCurrentPosition() {
        return currentPosition;
    }

    /** Duration in milliseconds. */
    public long getDuration() {
        return duration;
    }
}
