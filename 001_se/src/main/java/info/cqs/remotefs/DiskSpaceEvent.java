package info.cqs.remotefs;

import java.util.EventObject;

/**
 * Sent a while after the last call that changed what a server stores.
 */
public class DiskSpaceEvent extends EventObject {
	public final String serverName;

	public DiskSpaceEvent(Object source, String serverName, String userName, String password) {
		super(source);
		this.serverName = serverName;
	}
}
