// Stand-in for the Bukkit API (stubs/): something in a world (only players exist here).
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {

    UUID getUniqueId();

    World getWorld();

    Location getLocation();
}
