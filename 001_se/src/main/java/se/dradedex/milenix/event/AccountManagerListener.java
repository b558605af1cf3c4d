package se.dradedex.milenix.event;

import java.util.EventListener;

/**
 * Told when accounts are added, removed, renamed or saved.
 */
public interface AccountManagerListener extends EventListener {
	void accountListUpdated();
}
