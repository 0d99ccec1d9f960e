// Stand-in for the Bukkit API (stubs/): the loaded plugins and the event handlers they registered.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * A class built directly here; Bukkit's PluginManager is an interface implemented by the server.
 */
public class PluginManager {

    private final Map<String, Plugin> plugins = new LinkedHashMap<String, Plugin>();
    private final List<Handler> handlers = new ArrayList<Handler>();

    private static final class Handler {
        final Plugin plugin;
        final Listener listener;
        final Method method;
        final EventHandler info;

        Handler(Plugin plugin, Listener listener, Method method, EventHandler info) {
            this.plugin = plugin;
            this.listener = listener;
            this.method = method;
            this.info = info;
        }
    }

    /** The plugin with exactly this name, or null. */
    public synchronized Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /** Host side: adds a loaded plugin. */
    public synchronized void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    /** Registers every public @EventHandler method taking one event. */
    public synchronized void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned and a disabled plugin is accepted, while Bukkit also
        // finds private handler methods and throws IllegalPluginAccessException for a plugin that
        // is not enabled.
        for (Method m : listener.getClass().getMethods()) {
            EventHandler info = m.getAnnotation(EventHandler.class);
            if (info == null || m.getParameterTypes().length != 1
                    || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                continue;
            }
            m.setAccessible(true);
            handlers.add(new Handler(plugin, listener, m, info));
        }
    }

    /**
     * Calls the handlers for the event in priority order (LOWEST first, MONITOR last), skipping
     * ignoreCancelled handlers once the event is cancelled.
     */
    public void callEvent(Event event) {
        List<Handler> all;
        synchronized (this) {
            all = new ArrayList<Handler>(handlers);
        }
        for (EventPriority priority : EventPriority.values()) {
            for (Handler h : all) {
                if (h.info.priority() != priority || !h.method.getParameterTypes()[0].isInstance(event)) {
                    continue;
                }
                if (h.info.ignoreCancelled() && event instanceof Cancellable
                        && ((Cancellable) event).isCancelled()) {
                    continue;
                }
                try {
                    h.method.invoke(h.listener, event);
                } catch (InvocationTargetException e) {
                    h.plugin.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName()
                            + " to " + h.plugin.getName(), e.getCause());
                } catch (IllegalAccessException e) {
                    h.plugin.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName()
                            + " to " + h.plugin.getName(), e);
                }
            }
        }
    }
}
