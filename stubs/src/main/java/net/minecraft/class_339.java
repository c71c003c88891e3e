package net.minecraft;

/** Stand-in for Minecraft's AbstractWidget (class_339): a label, a tooltip and a press. */
public abstract class class_339 {
    protected final int x;
    protected final int y;
    protected final int width;
    protected final int height;
    private class_2561 message;
    private class_7919 tooltip;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    /** setMessage(Component) */
    public void method_25355(class_2561 message) {
        this.message = message;
    }

    /** getMessage() */
    public class_2561 method_25369() {
        return message;
    }

    /** setTooltip(Tooltip) */
    public void method_47400(class_7919 tooltip) {
        this.tooltip = tooltip;
    }

    /** A left click on the widget. */
    public void press() {
    }

    void render(class_332 graphics) {
        graphics.widget(message);
    }
}
