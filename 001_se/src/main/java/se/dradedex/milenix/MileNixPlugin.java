package se.dradedex.milenix;

/**
 * A plug-in. PluginManager creates it with its no-argument constructor when it loads the plug-in
 * jars of the plugins folders, and calls init once the main window exists. A plug-in jar names its
 * plug-in classes, one per line, in META-INF/services/se.dradedex.milenix.MileNixPlugin.
 */
public interface MileNixPlugin {

    void init(PluginContext context);

    /**
     * Called when the program is about to exit.
     *
     * @return false to keep the program running
     */
    boolean onExit();
}
