package dev.evmevia.mixin;

import net.minecraft.class_765;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the lightmap texture's dirty flag so it can be recomputed on demand. */
@Mixin(class_765.class)
public interface LightTextureAccessor {
    /**
     * Write-only: callers set it true to force regeneration, and nothing here reads it back.
     */
    @Accessor("updateLightTexture")
    void evmevia$setUpdateLightTexture(boolean value);
}
