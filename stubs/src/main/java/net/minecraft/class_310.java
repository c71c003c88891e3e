package net.minecraft;

import java.io.File;

/**
 * Stand-in for Minecraft's client (class_310): a title screen at start, setScreen, the tick and the
 * keyboard. The console in standin.client drives it.
 */
public class class_310 {
    private static class_310 instance;

    public final File gameDirectory;
    /** options */
    public final class_315 field_1690;
    /** gameRenderer */
    public final class_757 field_1773 = new class_757();
    /** level */
    public class_638 field_1687;
    /** player */
    public class_746 field_1724;
    /** screen */
    public class_437 field_1755;

    public class_310(File gameDirectory) {
        instance = this;
        this.gameDirectory = gameDirectory;
        this.field_1690 = new class_315(this, gameDirectory);
        method_1507(null);
    }

    /** getInstance() */
    public static class_310 method_1551() {
        return instance;
    }

    /** setScreen(Screen): with no world, no screen means the title screen. */
    public void method_1507(class_437 screen) {
        if (screen == null && field_1687 == null) {
            screen = new class_442();
        }
        field_1755 = screen;
        if (screen != null) {
            screen.init(this, 480, 270);
        }
    }

    /** One client tick: the world, the player and the lightmap move on. */
    public void tick() {
        if (field_1687 != null) {
            field_1687.tick();
            field_1724.field_6012++;
            field_1773.method_22974().tick();
        }
    }

    /** A key press goes to the open screen, else to the key mappings bound to it. */
    public void keyPress(int key) {
        if (field_1755 != null) {
            field_1755.keyPressed(key);
            return;
        }
        for (class_304 mapping : field_1690.field_1839) {
            if (mapping.key() == key) {
                mapping.click();
            }
        }
    }
}
