package net.minecraft;

/** Stand-in for Minecraft's KeyMapping (class_304): counts presses until they are consumed. */
public class class_304 {
    private final int key;
    private int clickCount;

    public class_304(String name, class_3675.class_307 type, int key, String category) {
        this.key = key;
    }

    /** consumeClick() */
    public boolean method_1436() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    public int key() {
        return key;
    }

    public void click() {
        clickCount++;
    }
}
