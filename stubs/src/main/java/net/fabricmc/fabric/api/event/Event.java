// Stand-in for Fabric API's Event: listeners in registration order, called through one invoker.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();
    private final T invoker;

    // invokerOver builds the invoker over the live listener list, so later registrations are called too.
    public Event(Function<List<T>, T> invokerOver) {
        invoker = invokerOver.apply(listeners);
    }

    public void register(T listener) {
        listeners.add(listener);
    }

    public T invoker() {
        return invoker;
    }
}
