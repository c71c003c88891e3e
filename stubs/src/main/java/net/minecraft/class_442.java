package net.minecraft;

/** Stand-in for Minecraft's TitleScreen (class_442). */
public class class_442 extends class_437 {
    public class_442() {
        super(class_2561.method_43470("Minecraft"));
    }

    /**
     * Draws the title as text, not Minecraft's logo.
     */
    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        graphics.method_27534(field_22793, field_22785, field_22789 / 2, 30, 0xFFFFFF);
        super.method_25394(graphics, mouseX, mouseY, partialTick);
    }
}
