// Stand-in for the Bukkit API (stubs/): the owner of an inventory (a player or a plugin's menu).
package org.bukkit.inventory;

public interface InventoryHolder {

    Inventory getInventory();
}
