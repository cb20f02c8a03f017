/** Build settings: the operator's "more games" portal entry (menu item 104, state 16) is off in this edition. */
public class Config {
    public static boolean enabled = false;
}
