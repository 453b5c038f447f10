/*
 * Drives the program's dialogs from a background thread while Backup.main runs on the main thread
 * with the same arguments. The helper waits for a showing BackupDialog and clicks the button
 * chosen by args[0]. If a file was given, it then waits for a showing JFileChooser, sets that file
 * and approves or cancels. find polls every open window and search walks each window's component
 * tree depth-first, returning the first match.
 */
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

/**
 * Started by BackupTest in a child JVM: from another thread it answers the question with args[0]
 * ("Ja" or "Nein") and the save dialog with the file args[1] (cancelled when args[2] is given),
 * while the program runs.
 */
public class AnsweringMain {
    public static void main(String[] args) {
        new Thread(() -> {
            try {
                BackupDialog dialog = find(BackupDialog.class);
                // The click runs on the event dispatch thread through invokeAndWait, and the
                // helper waits until the click's handlers return before searching for the chooser.
                SwingUtilities.invokeAndWait((args[0].equals("Ja") ? dialog.btnYes : dialog.btnNo)::doClick);
                if (args.length > 1) {
                    JFileChooser chooser = find(JFileChooser.class);
                    SwingUtilities.invokeAndWait(() -> {
                        chooser.setSelectedFile(new File(args[1]));
                        if (args.length > 2)
                            chooser.cancelSelection();
                        else
                            chooser.approveSelection();
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
        Backup.main(args);
    }

    /**
     * Never returns null: it keeps looping until a showing window holds a matching component, so
     * the thread waits for as long as none appears.
     */
    private static <T> T find(Class<T> type) throws InterruptedException {
        while (true) {
            for (Window window : Window.getWindows()) {
                Component found = window.isShowing() ? search(window, type) : null;
                if (found != null)
                    return type.cast(found);
            }
            Thread.sleep(100);
        }
    }

    private static Component search(Component component, Class<?> type) {
        if (type.isInstance(component))
            return component;
        if (component instanceof Container)
            for (Component child : ((Container) component).getComponents()) {
                Component found = search(child, type);
                if (found != null)
                    return found;
            }
        return null;
    }
}
