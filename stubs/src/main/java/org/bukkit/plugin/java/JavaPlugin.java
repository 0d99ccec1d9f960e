// Stand-in for the Bukkit API (stubs/): base class of a plugin's main class.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {

    private String name;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;
    private volatile boolean enabled;

    public JavaPlugin() {
    }

    /** Host side: called once right after the main class is made. */
    public final void init(String pluginName, File folder) {
        this.name = pluginName;
        this.dataFolder = folder;
        final Server server = Bukkit.getServer();
        this.logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            private final SimpleFormatter formatter = new SimpleFormatter();

            @Override
            public void publish(LogRecord record) {
                server.print("[" + record.getLevel().getName() + "] [" + name + "] "
                        + formatter.formatMessage(record));
                if (record.getThrown() != null) {
                    server.printStackTrace(record.getThrown());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /** Host side: true marks the plugin enabled and calls onEnable; false clears it and calls onDisable. */
    public final void setEnabled(boolean enable) {
        if (enable == enabled) {
            return;
        }
        enabled = enable;
        if (enable) {
            onEnable();
        } else {
            onDisable();
        }
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final String getName() {
        return name;
    }

    /** plugins/NAME inside the server's working folder. */
    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public final Logger getLogger() {
        return logger;
    }

    @Override
    public InputStream getResource(String filename) {
        return getClass().getClassLoader().getResourceAsStream(filename);
    }

    /** The command declared with this name in plugin.yml, or null. */
    public PluginCommand getCommand(String commandName) {
        PluginCommand command = Bukkit.getServer().getPluginCommand(commandName);
        return command != null && command.getPlugin() == this ? command : null;
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        // Only the file in the data folder is read. Bukkit's JavaPlugin also sets the config.yml
        // bundled with the plugin as defaults, so keys missing from the file still have values
        // there; here such keys get no values.
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
    }

    /** Copies the bundled config.yml into the data folder when it is not there yet. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) {
            return;
        }
        InputStream in = getResource("config.yml");
        // When no config.yml is bundled, this stub logs a warning and returns. In Bukkit,
        // saveDefaultConfig goes through saveResource, which throws IllegalArgumentException when
        // the bundled resource cannot be found.
        if (in == null) {
            logger.warning("No config.yml is bundled with the plugin");
            return;
        }
        dataFolder.mkdirs();
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
        } catch (IOException e) {
            logger.severe("Could not save config.yml: " + e.getMessage());
        }
    }
}
