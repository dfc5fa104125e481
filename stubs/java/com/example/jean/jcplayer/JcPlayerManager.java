// Stand-in for the JcPlayer library (com.example.jean.jcplayer): plays a playlist of local files with MediaPlayer.
package com.example.jean.jcplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Handler;
import android.os.Looper;

import com.example.jean.jcplayer.general.JcStatus;
import com.example.jean.jcplayer.model.JcAudio;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * One file plays at a time; at its end onCompletedAudio is called and playback stops (the caller
 * picks the next file with playAudio).
 */
public class JcPlayerManager {

    private static final long TICK_MILLIS = 150;
    private static JcPlayerManager instance;

    private final ArrayList<JcAudio> playlist;
    private JcPlayerManagerListener listener;
    private MediaPlayer mediaPlayer;
    private JcAudio currentAudio;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                if (listener != null) listener.onTimeChanged(status());
                handler.postDelayed(this, TICK_MILLIS);
            }
        }
    };

    private JcPlayerManager(ArrayList<JcAudio> playlist, JcPlayerManagerListener listener) {
        this.playlist = playlist;
        this.listener = listener;
    }

    /** Makes a new manager for the playlist; the returned reference stays valid until kill(). */
    public static WeakReference<JcPlayerManager> getInstance(Context context, ArrayList<JcAudio> playlist,
                                                             JcPlayerManagerListener listener) {
        instance = new JcPlayerManager(playlist, listener);
        return new WeakReference<>(instance);
    }

    public void setJcPlayerManagerListener(JcPlayerManagerListener listener) {
        this.listener = listener;
    }

    /** Starts the file from its beginning. */
    public void playAudio(JcAudio audio) {
        release();
        currentAudio = audio;
        mediaPlayer = new Player();
        mediaPlayer.setOnCompletionListener(mp -> {
            handler.removeCallbacks(ticker);
            if (listener != null) listener.onCompletedAudio();
        });
        try {
            mediaPlayer.setDataSource(audio.getPath());
            mediaPlayer.prepare();
        } catch (Exception e) {
            release();
            if (listener != null) listener.onJcpError(e);
            return;
        }
        mediaPlayer.start();
        if (listener != null) {
            listener.onPreparedAudio(status());
            listener.onPlaying(status());
        }
        startTicking();
    }

    /** Resumes the paused file, or starts the current one again if it was released. */
    public void continueAudio() {
        if (mediaPlayer == null) {
            if (currentAudio != null) playAudio(currentAudio);
            return;
        }
        if (!mediaPlayer.isPlaying()) mediaPlayer.start();
        if (listener != null) {
            listener.onContinueAudio(status());
            listener.onPlaying(status());
        }
        startTicking();
    }

    public void pauseAudio() {
        handler.removeCallbacks(ticker);
        if (mediaPlayer == null) return;
        if (mediaPlayer.isPlaying()) mediaPlayer.pause();
        if (listener != null) listener.onPaused(status());
    }

    public void seekTo(int millis) {
        if (mediaPlayer != null) mediaPlayer.seekTo(millis);
    }

    /** Stops and releases the player; this manager is not used again. */
    public void kill() {
        JcStatus last = status();
        release();
        if (listener != null) listener.onStopped(last);
        listener = null;
        if (instance == this) instance = null;
    }

    public JcAudio getCurrentAudio() {
        return currentAudio;
    }

    public ArrayList<JcAudio> getPlaylist() {
        return playlist;
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    private void startTicking() {
        handler.removeCallbacks(ticker);
        handler.postDelayed(ticker, TICK_MILLIS);
    }

    private JcStatus status() {
        if (mediaPlayer == null) return new JcStatus(currentAudio, 0, 0);
        return new JcStatus(currentAudio, mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
    }

    /**
     * Remembers the last playback params: a host without native media (Robolectric) answers
     * getPlaybackParams with null, and the reader changes speed and pitch through it.
     */
    private static class Player extends MediaPlayer {
        private PlaybackParams params = new PlaybackParams().setSpeed(1f).setPitch(1f);

        @Override
        public PlaybackParams getPlaybackParams() {
            PlaybackParams p = super.getPlaybackParams();
            return p != null ? p : params;
        }

        @Override
        public void setPlaybackParams(PlaybackParams params) {
            super.setPlaybackParams(params);
            this.params = params;
        }
    }

    private void release() {
        handler.removeCallbacks(ticker);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
