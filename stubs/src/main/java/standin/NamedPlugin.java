// Stand-in server host (stubs/): a plain plugin that only has a name (TokenEnchant on the stand-in server; the base of the Essentials stand-in).
package standin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

public class NamedPlugin implements Plugin {

    private final String name;
    private final File dataFolder;

    public NamedPlugin(String name, File dataFolder) {
        this.name = name;
        this.dataFolder = dataFolder;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public File getDataFolder() {
        return dataFolder;
    }

    @Override
    public InputStream getResource(String filename) {
        return null;
    }

    @Override
    public Logger getLogger() {
        return Logger.getLogger(name);
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
