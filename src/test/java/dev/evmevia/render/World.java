/*
 * Sets up the client state that the lighting tests read. start builds a new class_310 on a
 * directory and loads the config from its config subfolder. enter replaces the client's world and
 * player, always in the minecraft:swamp biome, then returns a LightingState snapshot of them.
 */
package dev.evmevia.render;

import dev.evmevia.config.EvmeViaConfig;

import java.nio.file.Path;
import java.util.Set;

import net.minecraft.class_1291;
import net.minecraft.class_1937;
import net.minecraft.class_2874;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_5321;
import net.minecraft.class_638;
import net.minecraft.class_746;

/** Puts the stand-in client into a swamp world with default settings, for the lighting rules in this JVM. */
final class World {
    private World() {
    }

    static void start(Path directory) {
        new class_310(directory.toFile());
        EvmeViaConfig.initialize(directory.resolve("config"));
    }

    static LightingState.Snapshot enter(class_5321<class_1937> dimension, long dayTime, float rain, int flash,
                                        float water, class_1291... effects) {
        // Only the two keys field_25180 and field_25181 are built without sky, and both class_2874
        // flags take the same value.
        boolean sky = dimension != class_1937.field_25180 && dimension != class_1937.field_25181;
        class_310 minecraft = class_310.method_1551();
        minecraft.field_1687 = new class_638(dimension, new class_2874(sky, sky), dayTime, rain,
                new class_2960("minecraft:swamp"), flash);
        // Set.of rejects duplicate effects with an IllegalArgumentException.
        minecraft.field_1724 = new class_746(Set.of(effects), water);
        return LightingState.snapshot();
    }

    /**
     * Uses field_25179 with no rain, no flash and no water.
     */
    static LightingState.Snapshot at(long dayTime, class_1291... effects) {
        return enter(class_1937.field_25179, dayTime, 0.0F, 0, 0.0F, effects);
    }
}
