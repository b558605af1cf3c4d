package se.dradedex.milenix.event;

import java.util.EventListener;

/**
 * Listener for main window events. Listeners that do not implement IsPersistent are removed when
 * the skin changes.
 */
public interface MileNixListener extends EventListener {

    void skinChanged(MileNixEvent e);

    void styleChanged(MileNixEvent e);

    void skinUIDisplayed(MileNixEvent e);

    void skinUIHidden(MileNixEvent e);

    void albumCreationStarted(MileNixEvent e);

    void albumCreationFinished(MileNixEvent e);
}
