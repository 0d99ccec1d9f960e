// Stand-in for the EssentialsX plugin (stubs/): a plugin named Essentials whose settings give the currency symbol.
package com.earth2me.essentials;

import java.io.File;

import standin.NamedPlugin;

public class Essentials extends NamedPlugin {

    private final Settings settings = new Settings();

    public Essentials(File dataFolder) {
        super("Essentials", dataFolder);
    }

    public Settings getSettings() {
        return settings;
    }

    public static class Settings {

        public String getCurrencySymbol() {
            return "$";
        }
    }
}
