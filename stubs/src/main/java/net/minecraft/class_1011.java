package net.minecraft;

/** Stand-in for Minecraft's NativeImage (class_1011): ABGR pixels in memory. */
public class class_1011 {
    private final int width;
    private final int[] pixels;

    public class_1011(int width, int height) {
        this.width = width;
        this.pixels = new int[width * height];
    }

    /** setPixelRGBA(int, int, int): the colour is ABGR, red in the low byte. */
    public void method_4305(int x, int y, int abgr) {
        pixels[y * width + x] = abgr;
    }

    public int getPixel(int x, int y) {
        return pixels[y * width + x];
    }
}
