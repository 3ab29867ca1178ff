// Stand-in for Paper 1.21.4's org.bukkit.plugin.EventExecutor.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.Listener;

/** Runs one listener on one event. */
@FunctionalInterface
public interface EventExecutor {

    void execute(Listener listener, Event event) throws EventException;

    /** An executor calling the handler method {@code m}, only for events of {@code eventClass}. */
    static EventExecutor create(Method m, Class<? extends Event> eventClass) {
        m.setAccessible(true);
        return (listener, event) -> {
            if (!eventClass.isInstance(event)) {
                return;
            }
            try {
                m.invoke(listener, event);
            } catch (InvocationTargetException e) {
                throw new EventException(e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new EventException(e);
            }
        };
    }
}
