// Stand-in for Bukkit's PluginManager: the loaded plugins, and events handed to their listeners by priority.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;

public class PluginManager {

    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<RegisteredHandler> handlers = new ArrayList<>();

    private record RegisteredHandler(Listener listener, Method method, EventHandler settings) {
    }

    public void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler settings = method.getAnnotation(EventHandler.class);

            // Bukkit also requires the single parameter to be an Event type and skips other
            // methods.
            if (settings != null && method.getParameterCount() == 1) {
                handlers.add(new RegisteredHandler(listener, method, settings));
            }
        }

        handlers.sort(Comparator.comparing(handler -> handler.settings().priority()));
    }

    public void callEvent(Object event) {
        for (RegisteredHandler handler : handlers) {
            // Only a BlockBreakEvent counts as cancelled here, whereas Bukkit applies
            // ignoreCancelled to every event implementing Cancellable.
            boolean cancelled = event instanceof BlockBreakEvent breakEvent && breakEvent.isCancelled();

            if (!handler.method().getParameterTypes()[0].isInstance(event)
                    || (cancelled && handler.settings().ignoreCancelled())) {
                continue;
            }

            try {
                handler.method().invoke(handler.listener(), event);
            } catch (IllegalAccessException | InvocationTargetException exception) {
                // A server logs a failing handler and goes on with the others.
                exception.printStackTrace();
            }
        }
    }
}
