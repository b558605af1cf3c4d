package se.dradedex.milenix.event;

/**
 * Convenience base for main window listeners: every callback ignores the event, so subclasses
 * override only what they need.
 */
public class MileNixAdapter implements MileNixListener {

    @Override
    public void skinChanged(MileNixEvent e) {
        // Ignored unless overridden
    }

    @Override
    public void styleChanged(MileNixEvent e) {
        // Ignored unless overridden
    }

    @Override
    public void skinUIDisplayed(MileNixEvent e) {
        // Ignored unless overridden
    }

    @Override
    public void skinUIHidden(MileNixEvent e) {
        // Ignored unless overridden
    }

    @Override
    public void albumCreationStarted(MileNixEvent e) {
        // Ignored unless overridden
    }

    @Override
    public void albumCreationFinished(MileNixEvent e) {
        // Ignored unless overridden
    }
}
