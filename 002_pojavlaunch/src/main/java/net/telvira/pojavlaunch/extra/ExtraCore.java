/*
 * A static registry from key to listeners. setValue calls every listener added under a key in
 * registration order and drops those that return true. Values are not stored, so a listener added
 * after a setValue never sees that value.
 */
package net.telvira.pojavlaunch.extra;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Hands values from one part of the launcher to the listeners of their key. */
public final class ExtraCore {
    private static final Map<String, List<ExtraListener<?>>> sListeners = new ConcurrentHashMap<>();

    private ExtraCore() {}

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void setValue(String key, Object value) {
        List<ExtraListener<?>> listeners = sListeners.get(key);
        if (listeners == null) return;
        // The raw type lets any value reach any listener; a listener typed for another class fails
        // with ClassCastException when it is called.
        for (ExtraListener listener : listeners) {
            // The list is copy-on-write, so the loop walks a snapshot: removing here is allowed,
            // and every listener present at the start is still called.
            if (listener.onValueSet(key, value)) listeners.remove(listener);
        }
    }

    public static void addExtraListener(String key, ExtraListener<?> listener) {
        // A listener added twice is called twice, and remove takes out one occurrence.
        sListeners.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public static void removeExtraListenerFromValue(String key, ExtraListener<?> listener) {
        List<ExtraListener<?>> listeners = sListeners.get(key);
        if (listeners != null) listeners.remove(listener);
    }
}
