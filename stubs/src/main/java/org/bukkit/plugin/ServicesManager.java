// Stand-in for the Bukkit API (stubs/): where plugins offer services (such as an economy) to others.
package org.bukkit.plugin;

import java.util.HashMap;
import java.util.Map;

public class ServicesManager {

    private final Map<Class<?>, RegisteredServiceProvider<?>> services =
            new HashMap<Class<?>, RegisteredServiceProvider<?>>();

    public synchronized <T> void register(Class<T> service, T provider) {
        services.put(service, new RegisteredServiceProvider<T>(service, provider));
    }

    /** The registration for the service, or null when none. */
    @SuppressWarnings("unchecked")
    public synchronized <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) services.get(service);
    }
}
