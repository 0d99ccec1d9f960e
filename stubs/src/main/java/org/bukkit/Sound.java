// Stand-in for the Bukkit API (stubs/): the sounds TradeMaster plays (the stand-in plays none).
package org.bukkit;

public enum Sound {
    UI_BUTTON_CLICK,
    ENTITY_PLAYER_LEVELUP,
    ENTITY_VILLAGER_NO,
    BLOCK_NOTE_BLOCK_PLING
}
