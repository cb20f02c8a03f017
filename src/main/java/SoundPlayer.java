/** The music of each screen, played through GameScreen's MMAPI players. */
public class SoundPlayer {
    // Starts the music resource; false when the music is switched off.
    public static boolean playSound(int resId, int loopCount, boolean effect) {
        // Mode 0 is music off: nothing is started, and false tells the caller so.
        if (GameScreen.getMusicMode() == 0) {
            return false;
        }
        GameScreen.playMusic(resId, loopCount);
        return true;
    }

    public static void stopMusic(boolean release) {
        if (release) {
            GameScreen.releaseMusic();
        } else {
            GameScreen.pauseMusic();
        }
    }
}
