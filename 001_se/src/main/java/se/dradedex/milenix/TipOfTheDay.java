package se.dradedex.milenix;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import se.dradedex.component.JNotification;

/**
 * Tips shown as notifications of the main window when the user reaches the place they are about,
 * each once (the preferences' "show tips" box forgets which were shown). A tip appears after a
 * short pause, so it doesn't interrupt what the user is doing.
 */
public class TipOfTheDay {

    static final int DELAY_MILLIS = 1500;
    static final int EXPIRATION_SECONDS = 20;

    private static volatile boolean pending = false;
    private static volatile JNotification showing;

    private TipOfTheDay() {
    }

    /** Shows a tip soon, unless tips are switched off or it was shown before. Any thread. */
    public static void showInBackground(final String tip) {
        if (!Config.getConfig().isShowTipOfTheDay() || MileNixContext.getInstance().getFrame() == null) {
            return;
        }
        pending = true;
        SwingUtilities.invokeLater(() -> {
            Timer timer = new Timer(DELAY_MILLIS, e -> {
                try {
                    MileNixFrame frame = MileNixContext.getInstance().getFrame();
                    JNotification note = new JNotification(tip, JNotification.Type.TIP);
                    note.setRememberShown(true);
                    if (!note.isShownBefore() && frame != null) {
                        note.setExpiration(EXPIRATION_SECONDS);
                        showing = note;
                        frame.showNotification(note);
                    }
                } finally {
                    pending = false;
                }
            });
            timer.setRepeats(false);
            timer.start();
        });
    }

    /** Whether a tip is waiting to be shown. */
    public static boolean isPendingNotification() {
        return pending;
    }

    /** Whether the last tip is still on screen. */
    public static boolean isShowingNotification() {
        JNotification note = showing;
        return note != null && note.isShowing();
    }
}
