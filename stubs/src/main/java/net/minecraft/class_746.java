package net.minecraft;

import java.util.Set;

/** Stand-in for Minecraft's LocalPlayer (class_746): its age in ticks, its effects and its water vision. */
public class class_746 {
    /** tickCount */
    public int field_6012;
    private final Set<class_1291> effects;
    private final float waterVision;

    public class_746(Set<class_1291> effects, float waterVision) {
        this.effects = effects;
        this.waterVision = waterVision;
    }

    /** hasEffect(MobEffect) */
    public boolean method_6059(class_1291 effect) {
        return effects.contains(effect);
    }

    /** getWaterVision() */
    public float method_3140() {
        return waterVision;
    }

    /** blockPosition() */
    public class_2338 method_24515() {
        return new class_2338(0, 64, 0);
    }
}
