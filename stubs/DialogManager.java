import javax.microedition.lcdui.Graphics;

/**
 * Plain stand-in for the operator dialog manager (sign-in, storage permission and
 * purchase dialogs): the game's code holds no dialog content for any id, so no dialog
 * is ever pending: show() answers false, getText() null and update() reports done.
 */
public class DialogManager {
    public boolean show(int id) {
        return false;
    }

    public String getText() {
        return null;
    }

    public int update(int timeslot) {
        return 1;
    }

    public void paint(Graphics graphics) {
    }

    public void handleKey(int key, int type) {
    }
}
