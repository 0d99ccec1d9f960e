// Stand-in for the Bukkit API (stubs/): base class of every event.
package org.bukkit.event;

public abstract class Event {

    public String getEventName() {
        return getClass().getSimpleName();
    }
}
