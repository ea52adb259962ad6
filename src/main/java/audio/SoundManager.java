package audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;

/**
 * Plays the app's raw sounds through MediaPlayer. One shared instance, set up once with init.
 * Every play method returns the player it started, so the caller can stop and release it.
 */
public class SoundManager {
    /**
     * Created lazily under the class lock. A new instance has no context, so init must be called
     * before any play method returns a player.
     */
    private static SoundManager instance = null;
    private Context context = null;

    public static synchronized SoundManager getInstance() {
        if (instance == null) {
            instance = new SoundManager();
        }
        return instance;
    }

    // The application context is kept, so no activity is held after it is gone.
    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    // siren, played on the alarm stream
    public MediaPlayer playAlarm(int resId, boolean looping, boolean start) {
        return play(resId, AudioAttributes.USAGE_ALARM, looping, start);
    }

    // short beeps, played as notification sounds
    public MediaPlayer playNotify(int resId, boolean looping, boolean start) {
        return play(resId, AudioAttributes.USAGE_NOTIFICATION, looping, start);
    }

    // sound of the manual authorisation notification
    public MediaPlayer playAuthSound(int resId, boolean looping, boolean start) {
        return play(resId, AudioAttributes.USAGE_NOTIFICATION, looping, start);
    }

    /**
     * Creates a player for the raw resource and starts it when start is true. Returns null when
     * init was not called or the resource cannot be played.
     */
    MediaPlayer play(int resId, int usage, boolean looping, boolean start) {
        // Without init every play method returns null instead of throwing.
        if (context == null) {
            return null;
        }
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(usage)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Each call makes a new player with its own audio session. The caller owns it and must
        // release it. MediaPlayer.create returns null when the resource cannot be prepared.
        MediaPlayer player = MediaPlayer.create(context, resId, attributes, audioManager.generateAudioSessionId());
        if (player != null) {
            player.setLooping(looping);
            if (start) {
                player.start();
            }
        }
        return player;
    }
}
