/*
 * Resolves server-version-dependent parts of the Bukkit API at run time. init parses the server
 * version into major, minor and patch and sets the legacy flag and the reflective playSound
 * handle; until it runs, the defaults describe 1.8.8, legacy is true and sound does nothing.
 * Materials and sounds are looked up by trying several names in turn and caching the outcome per
 * argument list, and item builders such as pane, wool and mapItem branch on legacy between
 * data-value items and named materials. Map helpers reach MapView and MapMeta through reflection
 * and swallow failures.
 */
package com.ixvilix.trademaster.util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.map.MapPalette;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;

/**
 * Version compatibility helpers.
 *
 * Detects the running server version once and resolves version-dependent
 * materials, sounds and map APIs by name or reflection, with legacy fallbacks.
 */
public final class Compat {

    private static int major = 1, minor = 8, patch = 8;
    private static boolean legacy = true;
    private static Method playSound;
    private static Class<?> soundClass;
    private static final Map<String, Object> SOUND_CACHE = new HashMap<String, Object>();
    private static final Map<String, Material> MATERIAL_CACHE = new HashMap<String, Material>();

    private Compat() {
    }

    public static void init() {
        // Example: a Bukkit version of 1.16.5-R0.1-SNAPSHOT is cut at the first '-' to 1.16.5,
        // giving major 1, minor 16, patch 5; missing parts become 0, and a parse error leaves any
        // field not yet assigned at its previous value.
        String v = Bukkit.getBukkitVersion();
        if (v == null || v.isEmpty())
            v = Bukkit.getVersion();
        try {
            String core = v.split("-")[0];
            String[] parts = core.split("\\.");
            major = Integer.parseInt(parts[0]);
            minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
            patch = parts.length > 2 ? Integer.parseInt(parts[2]) : 0;
        } catch (Exception ignored) {
        }
        // When true, pane, wool and mapItem take the numeric data-value branch instead of named
        // materials.
        legacy = major == 1 && minor < 13;

        try {
            soundClass = Class.forName("org.bukkit.Sound");
            // Resolved reflectively against the Sound class; a null handle makes sound return
            // immediately.
            playSound = Player.class.getMethod("playSound", Location.class, soundClass, float.class, float.class);
        } catch (Throwable t) {
            playSound = null;
        }
    }

    public static int minor() {
        return minor;
    }

    public static int patch() {
        return patch;
    }

    public static String versionString() {
        // Patch is omitted when zero, so 1.20.0 prints as 1.20.
        return major + "." + minor + (patch > 0 ? "." + patch : "");
    }

    public static boolean isLegacy() {
        return legacy;
    }

    public static boolean atLeast(int minorTarget) {
        // Only minor is compared while major is 1; any higher major counts as meeting every
        // target.
        return major > 1 || minor >= minorTarget;
    }

    /**
     * Hex colors in chat/lore are available from 1.16.
     */
    public static boolean supportsHexColors() {
        return atLeast(16);
    }

    // --- Material lookups by name ---

    public static Material material(String... candidates) {
        // Cache key is the printed argument list, e.g. [FILLED_MAP, MAP], so the same names in a
        // different order are cached separately.
        String key = Arrays.toString(candidates);
        Material cached = MATERIAL_CACHE.get(key);
        if (cached != null)
            return cached;
        for (String c : candidates) {
            if (c == null)
                continue;
            Material m = null;
            try {
                // Exact enum name first, uppercased; matchMaterial then gets a second try with the
                // raw string.
                m = Material.valueOf(c.toUpperCase());
            } catch (Throwable ignored) {
            }
            if (m == null) {
                try {
                    m = Material.matchMaterial(c);
                } catch (Throwable ignored) {
                }
            }
            if (m != null) {
                MATERIAL_CACHE.put(key, m);
                return m;
            }
        }
        // final safety net when no candidate resolves
        Material fallback = Material.AIR;
        try {
            fallback = Material.valueOf("STONE");
        } catch (Throwable ignored) {
        }
        MATERIAL_CACHE.put(key, fallback);
        return fallback;
    }

    public static ItemStack pane(int legacyWoolData, String modern) {
        if (legacy)
            return new ItemStack(material("STAINED_GLASS_PANE"), 1, (short) legacyWoolData);
        return new ItemStack(material(modern, "GLASS_PANE"), 1);
    }

    public static ItemStack wool(int legacyData, String modern) {
        if (legacy)
            return new ItemStack(material("WOOL"), 1, (short) legacyData);
        return new ItemStack(material(modern, "WHITE_WOOL"), 1);
    }

    public static ItemStack item(String... candidates) {
        return new ItemStack(material(candidates), 1);
    }

    public static ItemStack named(ItemStack is, String name, List<String> lore) {
        // Changes and returns the same stack; when getItemMeta gives null, such as for air, the
        // stack is returned untouched.
        ItemMeta meta = is.getItemMeta();
        if (meta != null) {
            if (name != null)
                meta.setDisplayName(Text.color(name));
            if (lore != null)
                meta.setLore(Text.color(lore));
            try {
                // Adds every flag the running server's ItemFlag enum defines, so newer flags are
                // included without code changes.
                meta.addItemFlags(ItemFlag.values());
            } catch (Throwable ignored) {
            }
            is.setItemMeta(meta);
        }
        return is;
    }

    // --- Item display names ---

    public static String displayName(ItemStack item) {
        if (item == null)
            return "AIR";
        try {
            if (item.hasItemMeta()) {
                ItemMeta meta = item.getItemMeta();
                if (meta != null && meta.hasDisplayName())
                    return ChatColor.stripColor(meta.getDisplayName());
            }
        } catch (Throwable ignored) {
        }
        // Without a custom name the type name is used, e.g. DIAMOND_SWORD becomes Diamond sword.
        String n = item.getType().name().replace('_', ' ').toLowerCase();
        return Character.toUpperCase(n.charAt(0)) + n.substring(1);
    }

    public static boolean isEmpty(ItemStack item) {
        // Type is compared by name so the check does not depend on a specific Material constant.
        return item == null || item.getAmount() <= 0 || item.getType() == null
                || "AIR".equals(item.getType().name());
    }

    // --- Sound ---

    public static void sound(Player p, String... candidates) {
        if (playSound == null || p == null)
            return;
        Object s = null;
        String key = Arrays.toString(candidates);
        // A null result is cached as well, checked through containsKey, so unknown names are not
        // searched again; candidates are tried in order and the first field found wins, the
        // wrappers below listing newer names first.
        if (!SOUND_CACHE.containsKey(key)) {
            for (String c : candidates) {
                try {
                    s = soundClass.getField(c).get(null);
                    if (s != null)
                        break;
                } catch (Throwable ignored) {
                }
            }
            SOUND_CACHE.put(key, s);
        } else {
            s = SOUND_CACHE.get(key);
        }
        if (s == null)
            return;
        try {
            // Plays at the player's own location with volume and pitch 1.
            playSound.invoke(p, p.getLocation(), s, 1f, 1f);
        } catch (Throwable ignored) {
        }
    }

    public static void clickSound(Player p) {
        sound(p, "UI_BUTTON_CLICK", "CLICK");
    }

    public static void successSound(Player p) {
        sound(p, "ENTITY_PLAYER_LEVELUP", "LEVEL_UP");
    }

    public static void errorSound(Player p) {
        sound(p, "ENTITY_VILLAGER_NO", "VILLAGER_NO", "BLOCK_ANVIL_LAND", "ANVIL_LAND");
    }

    public static void noteSound(Player p) {
        sound(p, "BLOCK_NOTE_BLOCK_PLING", "BLOCK_NOTE_PLING", "NOTE_PLING");
    }

    // --- Maps ---

    /** Build a map item bound to the given MapView. */
    public static ItemStack mapItem(MapView view) {
        int id = mapId(view);
        // Legacy map items carry the map id in their data value; others bind the view through
        // MapMeta.
        if (legacy) {
            return new ItemStack(material("MAP"), 1, (short) id);
        }
        // If MapMeta or both setters are unavailable, this unbound map is still returned.
        ItemStack it = new ItemStack(material("FILLED_MAP", "MAP"), 1);
        try {
            ItemMeta meta = it.getItemMeta();
            Class<?> mapMetaClass = Class.forName("org.bukkit.inventory.meta.MapMeta");
            if (meta != null && mapMetaClass.isInstance(meta)) {
                // prefer setMapView, fall back to setMapId
                boolean set = false;
                try {
                    Method m = mapMetaClass.getMethod("setMapView", MapView.class);
                    m.invoke(meta, view);
                    set = true;
                } catch (Throwable ignored) {
                }
                if (!set) {
                    try {
                        Method m = mapMetaClass.getMethod("setMapId", int.class);
                        m.invoke(meta, id);
                    } catch (Throwable ignored) {
                    }
                }
                it.setItemMeta(meta);
            }
        } catch (Throwable ignored) {
        }
        return it;
    }

    public static int mapId(MapView view) {
        try {
            // Tries getId on the runtime class, then on the MapView interface; the Number cast
            // accepts whichever numeric type it returns, and 0 is returned if both fail.
            Method m = view.getClass().getMethod("getId");
            m.setAccessible(true);
            return ((Number) m.invoke(view)).intValue();
        } catch (Throwable t) {
            try {
                return ((Number) MapView.class.getMethod("getId").invoke(view)).intValue();
            } catch (Throwable t2) {
                return 0;
            }
        }
    }

    public static void clearRenderers(MapView view) {
        try {
            // Copies the renderer list first so removal does not alter the list being iterated.
            List<MapRenderer> existing = new ArrayList<MapRenderer>(view.getRenderers());
            for (MapRenderer r : existing)
                view.removeRenderer(r);
        } catch (Throwable ignored) {
        }
    }

    public static byte mapColor(int r, int g, int b) {
        try {
            // If matchColor throws, one of two fixed palette bytes is chosen by whether red is
            // above 127.
            return MapPalette.matchColor(r, g, b);
        } catch (Throwable t) {
            // fixed fallback colours when the palette lookup fails
            return (byte) (r > 127 ? 34 : 119);
        }
    }
}
