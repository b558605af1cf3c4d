package se.dradedex.milenix;

import se.dradedex.component.ControlPanel;
import se.dradedex.util.BeanBinderException;

/**
 * The main window as skins and scripts see it: the skin's settings UI it shows, and the transfer
 * of the user's settings into the engine.
 */
public interface MileNixWindow {

    /** The skin's settings UI: a Swing component, a JavaFX root or a browser, or null. */
    Object getSkinUI();

    /** Shows a Swing skin settings UI; null removes it. Safe to call from any thread. */
    void setSkinUI(ControlPanel ui);

    /** Writes the settings shown in the window into the engine. */
    void ui2Engine() throws BeanBinderException;
}
