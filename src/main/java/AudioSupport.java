import javax.microedition.media.Manager;

/** Tells whether the host plays the game's music (MIDI through MMAPI). */
public class AudioSupport {
    public static boolean available;

    static {
        String[] types = Manager.getSupportedContentTypes(null);
        for (int i = 0; types != null && i < types.length; i++) {
            if ("audio/midi".equals(types[i])) {
                available = true;
            }
        }
    }
}
