// Stand-in for Paper's API (not Paper's code): registers listeners and fires events to them.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginManager {

    private record Handler(Listener listener, Method method, EventHandler info) { }

    private final List<Handler> handlers = new ArrayList<>();

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // Private handler methods are skipped here, unlike Bukkit, which also registers them.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler info = method.getAnnotation(EventHandler.class);
            if (info != null && method.getParameterCount() == 1) handlers.add(new Handler(listener, method, info));
        }
        handlers.sort(Comparator.comparing((Handler h) -> h.info().priority()));
    }

    /** Each handler gets the events of exactly its parameter's class, not of its subclasses. */
    public <T extends Event> T callEvent(T event) {
        for (Handler h : handlers) {
            if (h.method().getParameterTypes()[0] != event.getClass()) continue;
            if (h.info().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (IllegalAccessException | InvocationTargetException e) {
                // Bukkit logs a handler's exception and goes on to the remaining handlers; this
                // stub ends the dispatch by throwing instead.
                throw new IllegalStateException("Could not pass " + event.getClass().getSimpleName(), e);
            }
        }
        return event;
    }
}
