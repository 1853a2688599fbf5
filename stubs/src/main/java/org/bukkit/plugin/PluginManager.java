// Paper API stand-in.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.event.*;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private final List<Map.Entry<Listener, Method>> handlers = new CopyOnWriteArrayList<>();
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method method : listener.getClass().getMethods()) if (method.isAnnotationPresent(EventHandler.class)) handlers.add(Map.entry(listener, method));
        handlers.sort(Comparator.comparing(handler -> handler.getValue().getAnnotation(EventHandler.class).priority())); }
    /**
     * A throwing handler stops dispatch here and propagates; Bukkit logs it and calls the
     * remaining handlers.
     */
    public void callEvent(Event event) throws ReflectiveOperationException {
        for (Map.Entry<Listener, Method> handler : handlers) { Method method = handler.getValue();
            if (method.getParameterTypes()[0].isInstance(event) && !(method.getAnnotation(EventHandler.class).ignoreCancelled() && event instanceof Cancellable c && c.isCancelled())) method.invoke(handler.getKey(), event); } }
}
