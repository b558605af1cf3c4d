/*
 * Receives the event sent a while after stored content changed.
 */
package info.cqs.remotefs;

import java.util.EventListener;

public interface DiskSpaceListener extends EventListener {
	void diskSpaceAffected(DiskSpaceEvent e);
}
