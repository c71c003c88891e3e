package net.minecraft;

/** Stand-in for Minecraft's CycleButton (class_5676), for the on/off kind: a press flips and reports the value. */
public class class_5676<T> extends class_339 {
    private final class_2561 name;
    private final T[] values;
    private final class_5679<T> onValueChange;
    private int index;

    private class_5676(int x, int y, int width, int height, class_2561 name, T[] values, int index,
                       class_5679<T> onValueChange) {
        super(x, y, width, height, name);
        this.name = name;
        this.values = values;
        this.index = index;
        this.onValueChange = onValueChange;
        updateMessage();
    }

    /** onOffBuilder(boolean) */
    public static class_5677<Boolean> method_32613(boolean initial) {
        return new class_5677<>(new Boolean[] {true, false}, initial ? 0 : 1);
    }

    /**
     * This always steps forward, unlike Minecraft, where Shift steps back and an inactive button
     * ignores the click.
     */
    @Override
    public void press() {
        index = (index + 1) % values.length;
        updateMessage();
        onValueChange.onValueChange(this, values[index]);
    }

    private void updateMessage() {
        T value = values[index];
        // ON and OFF are fixed English text here; Minecraft translates them.
        String text = value instanceof Boolean on ? (on ? "ON" : "OFF") : String.valueOf(value);
        method_25355(class_2561.method_43470(name.getString() + ": " + text));
    }

    /** CycleButton.Builder */
    public static final class class_5677<T> {
        private final T[] values;
        private final int index;

        private class_5677(T[] values, int index) {
            this.values = values;
            this.index = index;
        }

        /** create(int, int, int, int, Component, OnValueChange) */
        public class_5676<T> method_32617(int x, int y, int width, int height, class_2561 name,
                                          class_5679<T> onValueChange) {
            return new class_5676<>(x, y, width, height, name, values, index, onValueChange);
        }
    }

    /** CycleButton.OnValueChange */
    public interface class_5679<T> {
        void onValueChange(class_5676<T> button, T value);
    }
}
