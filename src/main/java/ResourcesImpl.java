/** The implementation GameScreen.getResources() creates. */
public class ResourcesImpl implements Resources {
}
