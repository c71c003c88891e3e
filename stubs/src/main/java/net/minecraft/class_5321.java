package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for Minecraft's ResourceKey (class_5321): one instance per registry and location, so == compares keys. */
public final class class_5321<T> {
    private static final Map<String, class_5321<?>> KEYS = new ConcurrentHashMap<>();

    /**
     * Unlike ResourceKey, the key keeps no registry name, only its location.
     */
    private final class_2960 location;

    private class_5321(class_2960 location) {
        this.location = location;
    }

    @SuppressWarnings("unchecked")
    public static <T> class_5321<T> create(String registry, String location) {
        class_2960 id = new class_2960(location);
        return (class_5321<T>) KEYS.computeIfAbsent(registry + '/' + id, key -> new class_5321<>(id));
    }

    public class_2960 location() {
        return location;
    }
}
