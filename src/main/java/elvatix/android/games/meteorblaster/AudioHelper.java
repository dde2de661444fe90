/*
 * Plays game audio through static methods. Short effects go through a SoundPool keyed by name in
 * fixed slots, and one background track at a time plays through a MediaPlayer built on demand from
 * the raw resource of that name. initialize must run first, since every other method reads the
 * context, resources, arrays and pool it sets up; cleanup releases them. A saved on/off flag gates
 * all playback, and shouldPlayOnEnable with shouldLoopOnEnable remember a track held back by
 * disableAudio, onPause or a muted playBGM, so enableAudio or onResume can start it again.
 */
package elvatix.android.games.meteorblaster;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;

public class AudioHelper {
    public static final int MAX_SFXS = 10;
    public static final int MAX_BGMS = 10;
    /**
     * Passed to SoundPool as its limit on streams playing at once; MAX_SFXS instead limits how
     * many effects can be loaded.
     */
    public static final int TOTAL_SOUND_SOURCES = 8;

    private static Context context;
    private static Resources resources;
    private static AudioManager audioManager;

    private static SoundPool soundPool;
    /**
     * Parallel to sfxNames: slot i holds the pool sample id for sfxNames[i], and -1 with null
     * marks a free slot.
     */
    private static int[] sfxIds;
    private static String[] sfxNames;
    private static String[] bgmNames;
    private static String currentBGMName;
    private static MediaPlayer currentBGM;    

    /**
     * Written to shared preferences on every enable or disable and read back in initialize.
     */
    private static boolean audioEnabled; // storable state
    /**
     * Set when a track should start once playback is allowed again; cleared when enableAudio or
     * onResume starts it, or by stopBGM.
     */
    private static boolean shouldPlayOnEnable;
    /**
     * The looping choice of the last playBGM call, reused when onResume rebuilds the player.
     */
    private static boolean shouldLoopOnEnable;

    public static final String AUDIO_ENABLED_PREFERENCE_KEY = "zaawa";

    public static void initialize(Context ctx) {
        context = ctx;
        resources = context.getResources();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Needs context from the line above, because the flag is read from the game's shared
        // preferences.
        readAudioEnabledState();

        soundPool = new SoundPool(TOTAL_SOUND_SOURCES, AudioManager.STREAM_MUSIC, 0);
        sfxIds = new int[MAX_SFXS];
        sfxNames = new String[MAX_SFXS];

        for (int i = 0; i < MAX_SFXS; ++i) {
            sfxIds[i] = -1;
            sfxNames[i] = null;
        }

        bgmNames = new String[MAX_BGMS];
        currentBGM = null;
        currentBGMName = null;
        shouldPlayOnEnable = false;
        shouldLoopOnEnable = false;
    }

    /**
     * After cleanup the arrays and pool are null, so initialize must run again before loading or
     * playing anything.
     */
    public static void cleanup() {
        context = null;
        resources = null;
        audioManager = null;

        // Clean SFX
        if (soundPool != null) {
            for (int i = 0; i < MAX_SFXS; ++i) {
                if (sfxIds[i] != -1) {
                    soundPool.unload(sfxIds[i]);
                }
            }
            sfxIds = null;
            sfxNames = null;

            soundPool.release();
            soundPool = null;
        }

        // Clean BGMs
        if (currentBGM != null) {
            currentBGM.release();
            currentBGM = null;
        }
        bgmNames = null;
    }

    public static void loadSFX(String name) {
        if (soundPool == null) {
            Log.d("AudioHelper", "Couldn't load sfx, SoundPool is null");
            return;
        }

        int index;
        // find the next free sfx spot
        for (index = 0; index < MAX_SFXS && sfxNames[index] != null; ++index) {
        }
        // The empty loop above stops at the first null name; reaching MAX_SFXS means all slots are
        // taken and the effect is skipped. Names are not checked for duplicates, so loading one
        // twice uses two slots and playSFX finds the first.
        if (index == MAX_SFXS) {
            return; // no room
        }

        // SoundPool loads asynchronously, so the returned id may not play until decoding finishes.
        int resId = resources.getIdentifier(name, "raw", context.getPackageName());
        int id = soundPool.load(context, resId, 1);

        sfxNames[index] = name;
        sfxIds[index] = id;
    }

    public static void unloadSFX(String name) {
        if (soundPool == null) {
            Log.d("AudioHelper", "Couldn't unload sfx, SoundPool is null");
            return;
        }

        int index = -1;
        int id = -1;

        for (int i = 0; i < MAX_SFXS; ++i) {
            if (sfxNames[i] != null && sfxNames[i].compareTo(name) == 0) {
                id = sfxIds[i];
                index = i;
                break;
            }
        }
        // An unknown name leaves id at -1 and is ignored.
        if (id == -1) {
            return;
        }

        soundPool.unload(id);
        sfxIds[index] = -1;
        sfxNames[index] = null;
    }
    public static int playSFX(String name, float pitch, float volume, int priority, boolean shouldLoop) {
        if (soundPool == null) {
            Log.d("AudioHelper", "Couldn't play sfx, SoundPool is null");
            return -1;
        }

        int id = -1;

        for (int i = 0; i < MAX_SFXS; ++i) {
            if (sfxNames[i] != null && sfxNames[i].compareTo(name) == 0) {
                id = sfxIds[i];
                break;
            }
        }
        if (id == -1) {
            return -1;
        }

        // Volume is scaled by the music stream's current level over its maximum: a requested 0.9
        // with the stream at 5 of 15 plays at 0.3 on both channels. A loop count of -1 repeats
        // until stopSFX, 0 plays once. The returned stream id is what pauseSFX and stopSFX take;
        // -1 means an unknown name or audio off.
        if (audioEnabled) {
            float streamVolumeCurrent = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            float streamVolumeMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            volume = volume * streamVolumeCurrent / streamVolumeMax;
            return soundPool.play(id, volume, volume, priority, shouldLoop ? -1 : 0, pitch);
        }
        else {
            return -1;
        }
    }

    public static void pauseSFX(int id) {
        if (soundPool != null) {
            soundPool.pause(id);
        }
        else {
            Log.d("AudioHelper", "Couldn't pause sfx, SoundPool is null");
        }
    }

    public static void stopSFX(int id) {
        if (soundPool != null) {
            soundPool.stop(id);
        }
        else {
            Log.d("AudioHelper", "Couldn't stop sfx, SoundPool is null");
        }
    }

    public static void enableAudio() {
        audioEnabled = true;
        if (soundPool != null) {
            soundPool.autoResume();
        }
        else {
            Log.d("AudioHelper", "enableAudio(): SoundPool is null");
        }
        // Resumes the paused player in place; if onPause already released it, currentBGM is null
        // and the restart is left to onResume.
        if (shouldPlayOnEnable && currentBGMName != null && currentBGM != null) {
            shouldPlayOnEnable = false;
            currentBGM.start();
        }
        writeAudioEnabledState();
    }

    public static void disableAudio() {
        audioEnabled = false;
        if (soundPool != null) {
            soundPool.autoPause();
        }
        else {
            Log.d("AudioHelper", "disableAudio(): SoundPool is null");
        }
        // Only a playing track is paused and flagged, so a finished or stopped track is not
        // restarted by enableAudio.
        if (currentBGMName != null && currentBGM != null && currentBGM.isPlaying()) {
            shouldPlayOnEnable = true;            
            currentBGM.pause();
        }
        writeAudioEnabledState();
    }

    /**
     * Only registers the name in the first free slot; no player exists until playBGM. Names beyond
     * MAX_BGMS are dropped.
     */
    public static void loadBGM(String name) {
        int index;
        boolean foundIndex = false;
        for (index = 0; index < MAX_BGMS; ++index) {
            if (bgmNames[index] == null) {
                foundIndex = true;
                break;
            }
        }
        if (!foundIndex) {
            return;
        }

        bgmNames[index] = name;
    }

    public static void unloadBGM(String name) {
        // Clears every slot holding the name; a track already playing keeps playing.
        for (int index = 0; index < MAX_BGMS; ++index) {
            if (bgmNames[index] != null && bgmNames[index].compareTo(name) == 0) {
                bgmNames[index] = null;
            }
        }
    }

    public static void playBGM(String name, float volume, boolean shouldLoop) {
        // This returns even while the track is paused or waiting for onResume, so a repeated call
        // does not restart it.
        if (currentBGMName != null && currentBGMName.compareTo(name) == 0) {
            // If asked to play the same song, do nothing
           return;
        }

        // find specified BGM
        int index;
        boolean foundIndex = false;
        for (index = 0; index < MAX_BGMS; ++index) {
            if (bgmNames[index] != null && bgmNames[index].compareTo(name) == 0) {
                foundIndex = true;
                break;
            }
        }
        // Tracks must be registered with loadBGM first; an unknown name leaves the current track
        // as it is.
        if (!foundIndex) {
            return;
        }

        // stop already playing bgm
        if (currentBGMName != null && currentBGM != null) {
            if (bgmNames[index] != currentBGMName) {
                Log.d("AudioHelper", "currentBGM playing: " + currentBGM.isPlaying());
                // A playing track goes through stopBGM, which also clears the name; a paused one
                // is released directly before its reference is overwritten below.
                if (currentBGM.isPlaying()) {
                    stopBGM();
                }
                else {
                    // A paused or finished player is released before the new one replaces it.
                    currentBGM.release();
                }
            }
            else {
                if (currentBGM.isPlaying()) {
                    // We are currently playing the bgm we wish to play
                    return;
                }                
            }
        }        

        currentBGMName = bgmNames[index];

        Log.d("AudioHelper", "Playing BGM: " + currentBGMName);

        int resId = resources.getIdentifier(currentBGMName, "raw", context.getPackageName());
        currentBGM = MediaPlayer.create(context, resId);
        currentBGM.setAudioStreamType(AudioManager.STREAM_MUSIC);
        currentBGM.setLooping(shouldLoop);

        // While muted the new track is prepared but not started, and enableAudio starts it later.
        if (audioEnabled) {
            currentBGM.start();
        }
        else {
            shouldPlayOnEnable = true;
        }

        shouldLoopOnEnable = shouldLoop;
    }

    public static void stopBGM() {
        // If stop or release throws, the trace is printed and the fields not yet cleared keep
        // their values.
        if(audioEnabled) {
            if (currentBGMName != null && currentBGM != null) {
                try {
                    currentBGM.stop();
                    currentBGM.release();
                    currentBGM = null;
                    currentBGMName = null;
                }
                catch (Exception exc) {
                    exc.printStackTrace();
                }
            }
            else {
                // After onPause only the name and the pending start remain; clearing them keeps
                // onResume from restarting a track that was asked to stop.
                currentBGMName = null;
                shouldPlayOnEnable = false;
            }
        }
        else {
            // While muted the player is already paused or never started, so it is released without
            // stop and the pending start is dropped.
            currentBGMName = null;
            if (currentBGM != null) {
                currentBGM.release();
            }
            currentBGM = null;
            shouldPlayOnEnable = false;
        }
    }

    public static boolean isAudioEnabled() {
        return audioEnabled;
    }

    /**
     * Unlike disableAudio, the track is released rather than paused and only its name is kept,
     * with shouldPlayOnEnable marking it for onResume. While audio is off nothing is done, as
     * playback is already halted.
     */
    public static void onPause() {
        if (audioEnabled) {
            if (soundPool != null) {
                soundPool.autoPause();
            }
            else {
                Log.d("AudioHelper", "onPause(): SoundPool is null");
            }
            if (currentBGMName != null && currentBGM != null && currentBGM.isPlaying()) {
                shouldPlayOnEnable = true;
                currentBGM.stop();
                currentBGM.release();
                currentBGM = null;
            }
        }
    }

    public static void onResume() {
        if (audioEnabled) {
            if (soundPool != null) {
                soundPool.autoResume();
            }
            else {
                Log.d("AudioHelper", "onResume(): SoundPool is null");
            }
            // Rebuilds the player from the remembered name with the saved loop setting, because
            // onPause released the previous one.
            if (shouldPlayOnEnable && currentBGMName != null) {
                shouldPlayOnEnable = false;
                int resId = resources.getIdentifier(currentBGMName, "raw", context.getPackageName());
                currentBGM = MediaPlayer.create(context, resId);
                currentBGM.setLooping(shouldLoopOnEnable);
                currentBGM.setAudioStreamType(AudioManager.STREAM_MUSIC);
                currentBGM.start();
            }
        }
    }

    private static void writeAudioEnabledState() {
        SharedPreferences settings = context.getSharedPreferences(GameActivity.SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // commit writes synchronously, so the flag is stored before enableAudio or disableAudio
        // returns.
        editor.putBoolean(AUDIO_ENABLED_PREFERENCE_KEY, audioEnabled);
        editor.commit();
    }

    private static void readAudioEnabledState() {
        SharedPreferences settings = context.getSharedPreferences(GameActivity.SHARED_PREFERENCES, Context.MODE_PRIVATE);
        // A missing key reads as true, so audio starts enabled on first run.
        audioEnabled = settings.getBoolean(AUDIO_ENABLED_PREFERENCE_KEY, true);
    }    
}
