package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Minecraft's GuiGraphics (class_332): records each string and widget label drawn, for the console. */
public final class class_332 {
    private final List<String> lines = new ArrayList<>();

    /** drawCenteredString(Font, Component, int, int, int) */
    public void method_27534(class_327 font, class_2561 text, int x, int y, int color) {
        lines.add(text.getString());
    }

    /** drawCenteredString(Font, String, int, int, int) */
    public void method_25300(class_327 font, String text, int x, int y, int color) {
        lines.add(text);
    }

    /** fill(int, int, int, int, int): colour only, no text. */
    public void method_25294(int minX, int minY, int maxX, int maxY, int color) {
    }

    void widget(class_2561 label) {
        lines.add("[" + label.getString() + "]");
    }

    public List<String> lines() {
        return lines;
    }
}
