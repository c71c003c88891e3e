package net.minecraft;

/** Stand-in for Minecraft's ResourceLocation (class_2960): namespace:path, "minecraft" when none is given. */
public record class_2960(String namespace, String path) {
    public class_2960(String id) {
        this(id.contains(":") ? id.substring(0, id.indexOf(':')) : "minecraft", id.substring(id.indexOf(':') + 1));
    }

    @Override
    public String toString() {
        return namespace + ':' + path;
    }
}
