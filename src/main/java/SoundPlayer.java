import com.samsung.util.AudioClip;

// Class for managing sound playback in the game
// Handles loading and playing audio clips through the Samsung AudioClip API
public final class SoundPlayer {
    private AudioClip currentClip;
    public AudioClip[] clips;
    public static boolean soundEnabled = false;
    private int volume = 1;

    /**
     * Constructor that initializes the SoundPlayer with an array of sound file paths.
     * @param soundPaths array of paths to sound files (without extension)
     */
    public SoundPlayer(String[] soundPaths) {
        clips = new AudioClip[soundPaths.length];
        for (int i = 0; i < soundPaths.length; i++) {
            clips[i] = loadClip(soundPaths[i]);
        }
    }

    /**
     * Loads an .mmf audio clip from the specified path.
     * @param path the path to the sound file (without extension)
     * @return the loaded AudioClip, or null if loading failed
     */
    private static AudioClip loadClip(String path) {
        AudioClip clip = null;
        String extension = ".mmf";
        try {
            // The first constructor argument is passed through as 1, and the file is always opened
            // with the .mmf extension.
            clip = new AudioClip(1, path + extension);
        } catch (Exception e) {
        }
        return clip;
    }

    /**
     * Plays the specified audio clip.
     * @param clip the AudioClip to play
     * @return true if playback started successfully, false otherwise
     */
    private boolean playClip(AudioClip clip) {
        // Only one clip plays at a time: any current clip is stopped first.
        stop();
        try {
            currentClip = clip;
            // The second play argument is fixed at 5. On failure currentClip is cleared so stop()
            // does not touch it.
            currentClip.play(volume, 5);
            return true;
        } catch (Exception e) {
            currentClip = null;
            return false;
        }
    }

    /**
     * Plays a sound by index with the specified setting.
     * @param index the index of the sound to play
     * @param volume the value passed as the first play argument; values below 1 become 0
     */
    public final void playSound(int index, int volume) {
        // The index must lie within the sound path array. Clips that failed to load are null and
        // are skipped.
        if (!soundEnabled || clips[index] == null) {
            return;
        }
        this.volume = volume;
        if (this.volume < 1) {
            this.volume = 0;
        }
        playClip(clips[index]);
    }

    /**
     * Stops the currently playing sound.
     */
    public final void stop() {
        if (currentClip == null) {
            return;
        }
        try {
            currentClip.stop();
        } catch (Exception e) {
        }
        currentClip = null;
    }
}
