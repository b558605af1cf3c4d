/*
 * Decides, for each remote file, whether a filtered listing keeps it.
 */
package info.cqs.remotefs;

public interface RemoteFileFilter {
	boolean accept(RemoteFile rf);
}
