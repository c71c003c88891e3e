package dev.evmevia.mixin;

import dev.evmevia.render.LightmapGrader;

import net.minecraft.class_765;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/** Grades each lightmap pixel as the vanilla texture writes it. */
@Mixin(class_765.class)
public abstract class LightTextureMixin {
    /**
     * The pixel's x is its block light level and its y its sky light level; the colour is ABGR.
     */
    @ModifyArg(method = "updateLightTexture",
               at = @At(value = "INVOKE", target = "Lnet/minecraft/class_1011;method_4305(III)V"),
               index = 2)
    private int evmevia$gradePixel(int blockLight, int skyLight, int abgr) {
        return LightmapGrader.grade(abgr, blockLight, skyLight);
    }
}
