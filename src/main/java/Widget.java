/**
 * Something the game shows on screen and feeds keys to: the type DCCrashers.createMenu() returns.
 * Panel is the only kind.
 */
public abstract class Widget {
}
