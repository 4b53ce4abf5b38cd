// Stand-in for Fabric API (no registry serves it here).
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/** Listeners of one event; {@link #invoker()} calls them all in registration order. */
public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();
    private final T invoker;

    /** Stand-in: {@code invokerFactory} turns the live listener list into the invoker. */
    public Event(Function<List<T>, T> invokerFactory) { invoker = invokerFactory.apply(listeners); }

    public void register(T listener) { listeners.add(listener); }

    public T invoker() { return invoker; }
}
