package se.dradedex.util;

import java.awt.Dialog;
import java.awt.Toolkit;
import java.awt.Window;

/**
 * Window helpers.
 */
public class WindowUtilities {

    /**
     * Keeps the window usable while application modal dialogs are open (e.g. a console that
     * inspects the program while a dialog waits), where the platform supports it.
     */
    public static void setApplicationModalExclusion(Window window) {
        if (Toolkit.getDefaultToolkit().isModalExclusionTypeSupported(Dialog.ModalExclusionType.APPLICATION_EXCLUDE)) {
            window.setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
        }
    }
}
