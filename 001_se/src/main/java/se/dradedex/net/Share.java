/*
 * Holds a local path published under a URI, with optional user name and password; shares are
 * sorted by URI.
 */
package se.dradedex.net;

public class Share implements Comparable {

	public String uri;
	public String localPath;
	public boolean active;
	public boolean passwordProtect;
	public String userName;
	public String password;

	public Share(String localPath, String uri, boolean active) {
		this.localPath = localPath;
		this.uri = uri;
		this.active = active;
	}

	public String toString() {
		return uri;
	}

	@Override
	public boolean equals(Object oo) {
		if (!(oo instanceof Share)) return false;
		Share o = (Share)oo;
		// Two shares count as equal when either their URI or their local path matches.
		return uri.equals(o.uri) || localPath.equals(o.localPath);
	}

        @Override
        public int hashCode() {
                // equals matches on either uri or localPath, so no single field can be hashed
                return 0;
        }

	/**
	 * Orders by URI only; a non-Share argument throws ClassCastException.
	 */
	public int compareTo(Object o) {
		return uri.compareTo(((Share)o).uri);
	}
}
