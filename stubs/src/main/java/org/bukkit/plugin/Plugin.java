// Stand-in for the Bukkit API (stubs/): a plugin loaded on the server.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

public interface Plugin {

    String getName();

    File getDataFolder();

    /** A file bundled with the plugin (from the classpath), or null. */
    InputStream getResource(String filename);

    Logger getLogger();

    boolean isEnabled();
}
