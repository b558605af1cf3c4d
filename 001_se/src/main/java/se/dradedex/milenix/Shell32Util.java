package se.dradedex.milenix;

import com.sun.jna.platform.win32.KnownFolders;

/**
 * The user's Windows folders, asked of the shell (SHGetKnownFolderPath) through JNA. Only for
 * Windows.
 */
public class Shell32Util {

    private Shell32Util() {
    }

    /** The user's Pictures folder. */
    public static String getMyPicturesPath() {
        return com.sun.jna.platform.win32.Shell32Util.getKnownFolderPath(KnownFolders.FOLDERID_Pictures);
    }

    /** The user's desktop folder. */
    public static String getDesktopPath() {
        return com.sun.jna.platform.win32.Shell32Util.getKnownFolderPath(KnownFolders.FOLDERID_Desktop);
    }
}
