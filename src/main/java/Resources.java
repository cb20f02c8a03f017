/** The resource access type GameScreen.getResources() hands out. */
public interface Resources {
}
