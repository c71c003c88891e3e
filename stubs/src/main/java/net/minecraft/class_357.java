package net.minecraft;

/** Stand-in for Minecraft's AbstractSliderButton (class_357): a value from 0 to 1 that applies itself when moved. */
public abstract class class_357 extends class_339 {
    /** value */
    protected double field_22753;

    public class_357(int x, int y, int width, int height, class_2561 message, double value) {
        super(x, y, width, height, message);
        this.field_22753 = value;
    }

    /** updateMessage() */
    protected abstract void method_25346();

    /** applyValue() */
    protected abstract void method_25344();

    /** Moves the slider to a position from 0 to 1, as a drag does. */
    public void setValue(double value) {
        double previous = field_22753;
        field_22753 = Math.max(0.0, Math.min(1.0, value));
        if (previous != field_22753) {
            method_25344();
        }
        method_25346();
    }
}
