package net.minecraft;

import java.util.IdentityHashMap;
import java.util.Map;

/** Stand-in for Minecraft's Registry (class_2378): values and their ids. */
public class class_2378<T> {
    private final Map<T, class_2960> ids = new IdentityHashMap<>();

    public T register(class_2960 id, T value) {
        ids.put(value, id);
        return value;
    }

    /** getKey(T) */
    public class_2960 method_10221(T value) {
        return ids.get(value);
    }
}
