/*
 * Plays the app's camera and new-message sound effects through one shared SoundPool. init creates
 * the pool once and loads the clips, and the load-complete listener marks each clip ready by
 * matching its sample id. playSound plays a clip only when global sound, effects, the clip's
 * loaded state and the matching AppConfig feature all allow it. updateVolumeState turns effects
 * off while the system stream volume is 0.
 */
package com.elmetia.support;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.lanvotec.util.KTLog;
import com.elmetia.core.AppConfig;
import com.elmetia.core.AppContext;
import com.elmetia.sdk.R;

public class SoundManager {
    /**
     * Null until init runs. loadSounds and playSound use it directly, so init must come first.
     */
    public static SoundPool soundPool = null;

    public static boolean soundEnabled = true;

    public static boolean effectsEnabled = true;

    public static boolean cameraLoaded = false;

    public static boolean newMessageLoaded = false;

    /**
     * Stays -1 until load returns an id, and playSound treats -1 as not loaded.
     */
    public static int cameraSoundId = -1;

    public static int newMessageSoundId = -1;

    public final static int A_KT_SOUND_CAMERA = 1;

    public final static int A_KT_NEW_MESSAGE = 2;

    public static void init(Context context) {
        if (soundPool == null) {
            // At most 2 clips play at once, on the music stream; 5 is passed as the source
            // quality.
            soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 5);
        }
        loadSounds(context);
    }

    public static void loadSounds(final Context context) {
        if (!soundEnabled) {
            return;
        }
        if (AppConfig.cameraEnabled || AppConfig.chatEnabled) {
            // The listener is set before any load is called, so a finished load cannot be missed.
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    if (cameraSoundId == sampleId) {
                        cameraLoaded = true;
                    }
                    if (newMessageSoundId == sampleId) {
                        newMessageLoaded = true;
                    }
                }
            });

            try {
                // The loaded flags keep a repeated init from reloading a clip that has finished
                // loading. A clip requested earlier but still loading can be loaded again.
                if (!cameraLoaded && (AppConfig.cameraEnabled || AppConfig.chatEnabled)) {
                    cameraSoundId = soundPool.load(context, R.raw.kt_camera, 0);
                }

                if (!newMessageLoaded && AppConfig.chatEnabled) {
                    newMessageSoundId = soundPool.load(context, R.raw.kt_newmessage, 0);
                }
            } catch (Exception e) {
                KTLog.e("KTSoundManager", "sound load failed", e);
            }
        }
    }

    public static void playSound(int type) {
        if (!soundEnabled) {
            return;
        }
        if (!effectsEnabled) {
            return;
        }
        switch (type) {
            case A_KT_SOUND_CAMERA:
                if (cameraSoundId != -1 && cameraLoaded && (AppConfig.cameraEnabled || AppConfig.chatEnabled)) {
                    soundPool.play(cameraSoundId, 1.0f, 1.0f, 0, 0, 1.0f);
                }
                break;
            case A_KT_NEW_MESSAGE:
                if (newMessageSoundId != -1 && newMessageLoaded && AppConfig.chatEnabled) {
                    soundPool.play(newMessageSoundId, 1.0f, 1.0f, 0, 0, 1.0f);
                }
                break;

            default:
                break;
        }
    }

    public static void updateVolumeState(boolean enabled) {
        AudioManager audioManager = (AudioManager) AppContext.getContext()
                .getSystemService(Context.AUDIO_SERVICE);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
        // A system volume of 0 forces effects off whatever enabled says; otherwise enabled is used
        // as given.
        effectsEnabled = currentVolume == 0 ? false : enabled;
    }

}
