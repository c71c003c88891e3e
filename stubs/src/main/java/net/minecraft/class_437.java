package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.glfw.GLFW;

/** Stand-in for Minecraft's Screen (class_437): a title, a widget list, init, render and Escape. */
public class class_437 {
    /** title */
    protected final class_2561 field_22785;
    /** minecraft */
    protected class_310 field_22787;
    /** width */
    public int field_22789;
    /** height */
    public int field_22790;
    /** font */
    protected class_327 field_22793;
    private final List<class_339> widgets = new ArrayList<>();

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    /** init(Minecraft, int, int): sizes the screen and builds its widgets anew. */
    public final void init(class_310 minecraft, int width, int height) {
        this.field_22787 = minecraft;
        this.field_22793 = new class_327();
        this.field_22789 = width;
        this.field_22790 = height;
        method_41843();
    }

    /** init() */
    protected void method_25426() {
    }

    /** rebuildWidgets() */
    protected void method_41843() {
        widgets.clear();
        method_25426();
    }

    /** addRenderableWidget(T) */
    protected <T extends class_339> T method_37063(T widget) {
        widgets.add(widget);
        return widget;
    }

    /** onClose() */
    public void method_25419() {
        field_22787.method_1507(null);
    }

    /** render(GuiGraphics, int, int, float): draws the widgets. */
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        for (class_339 widget : widgets) {
            widget.render(graphics);
        }
    }

    /** renderBackground(GuiGraphics) */
    public void method_25420(class_332 graphics) {
    }

    public List<class_339> widgets() {
        return widgets;
    }

    /** keyPressed: Escape closes the screen. */
    public void keyPressed(int key) {
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            method_25419();
        }
    }
}
