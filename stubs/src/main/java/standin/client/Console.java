package standin.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.gl.uniform.FloatSupplier;
import net.minecraft.class_1291;
import net.minecraft.class_1294;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2874;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_357;
import net.minecraft.class_437;
import net.minecraft.class_5294;
import net.minecraft.class_5321;
import net.minecraft.class_638;
import net.minecraft.class_746;

import org.lwjgl.glfw.GLFW;

/** The stand-in client's console: one command a line from standard input, as listed in README.md. */
public final class Console {
    private final class_310 minecraft;

    private Console(class_310 minecraft) {
        this.minecraft = minecraft;
    }

    public static void run(Path gameDir) throws IOException, InterruptedException {
        Console console = new Console(new class_310(gameDir.toFile()));
        System.out.println("Stand-in client started on the title screen; type commands, one a line.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("quit"); line = in.readLine()) {
            try {
                if (!line.isBlank()) {
                    console.execute(line.trim().split("\\s+"), line.trim());
                }
            } catch (RuntimeException exception) {
                System.out.println("Could not run " + line.trim() + ": " + exception);
            }
            System.out.flush();
        }
    }

    private void execute(String[] words, String line) throws IOException, InterruptedException {
        String rest = line.substring(words[0].length()).trim();
        switch (words[0]) {
            case "screen" -> screen();
            case "click" -> {
                class_339 widget = widget(rest, class_339.class);
                if (widget != null) {
                    widget.press();
                }
            }
            case "slide" -> {
                int split = rest.lastIndexOf(' ');
                class_357 slider = split < 0 ? null : widget(rest.substring(0, split), class_357.class);
                if (slider != null) {
                    slider.setValue(Double.parseDouble(rest.substring(split + 1)));
                    System.out.println("[" + slider.method_25369().getString() + "]");
                }
            }
            case "key" -> {
                switch (rest) {
                    case "F8" -> minecraft.keyPress(GLFW.GLFW_KEY_F8);
                    case "ESCAPE" -> minecraft.keyPress(GLFW.GLFW_KEY_ESCAPE);
                    default -> System.out.println("Unknown key: " + rest + " (F8 or ESCAPE)");
                }
            }
            case "tick" -> {
                for (int tick = words.length > 1 ? Integer.parseInt(words[1]) : 1; tick > 0; tick--) {
                    minecraft.tick();
                    if (minecraft.field_1687 != null) {
                        // A frame follows each tick, and a frame uploads the lightmap if it changed.
                        minecraft.field_1773.method_22974().updateLightTexture(1.0F);
                    }
                    Thread.sleep(50L);
                }
            }
            case "world" -> world(words);
            case "leave" -> {
                minecraft.field_1687 = null;
                minecraft.field_1724 = null;
                minecraft.method_1507(null);
            }
            case "lightmap" -> lightmap();
            case "fog" -> {
                class_5294 effects = words[1].equals("end") ? new class_5294.class_5295() : new class_5294.class_5296();
                class_243 color = effects.getBrightnessDependentFogColor(new class_243(Double.parseDouble(words[2]),
                        Double.parseDouble(words[3]), Double.parseDouble(words[4])), 1.0F);
                System.out.printf(Locale.ROOT, "%.4f %.4f %.4f%n", color.field_1352, color.field_1351, color.field_1350);
            }
            case "shaderpack" -> {
                boolean off = rest.equals("off");
                Iris.getIrisConfig().setShaderPackName(off ? null : rest);
                Iris.getIrisConfig().setShadersEnabled(!off);
                try {
                    Iris.reload();
                    System.out.println(off ? "Shaders off" : "Shader pack " + rest + " loaded");
                } catch (IOException exception) {
                    System.out.println("Could not load shader pack " + rest + ": " + exception);
                }
            }
            case "shader" -> {
                String source = Iris.program(rest);
                System.out.println(source == null ? "No program " + rest + " in the loaded pack" : source);
            }
            case "uniforms" -> {
                for (Map.Entry<String, FloatSupplier> uniform : Iris.uniforms().entrySet()) {
                    System.out.printf(Locale.ROOT, "%s = %.4f%n", uniform.getKey(), uniform.getValue().getAsFloat());
                }
            }
            default -> System.out.println("Unknown command: " + words[0]);
        }
    }

    private void screen() {
        class_437 screen = minecraft.field_1755;
        if (screen == null) {
            System.out.println("No screen open: in the world");
            return;
        }
        class_332 graphics = new class_332();
        screen.method_25394(graphics, 0, 0, 0.0F);
        graphics.lines().forEach(System.out::println);
    }

    /** The widget whose label is the text, or starts with the text and a colon. */
    private <T extends class_339> T widget(String text, Class<T> kind) {
        if (minecraft.field_1755 != null) {
            for (class_339 widget : minecraft.field_1755.widgets()) {
                String label = widget.method_25369().getString();
                if (kind.isInstance(widget) && (label.equals(text) || label.startsWith(text + ":"))) {
                    return kind.cast(widget);
                }
            }
        }
        System.out.println("No such widget on this screen: " + text);
        return null;
    }

    /** world DIMENSION [time=T] [moon=0-7] [rain=0-1] [biome=ID] [lightning=TICKS] [effects=A,B] [water=0-1] */
    private void world(String[] words) {
        long time = 6_000L;
        long moon = 0L;
        float rain = 0.0F;
        String biome = "minecraft:plains";
        int lightning = 0;
        float water = 0.0F;
        Set<class_1291> effects = new HashSet<>();
        for (int index = 2; index < words.length; index++) {
            String[] pair = words[index].split("=", 2);
            switch (pair[0]) {
                case "time" -> time = Long.parseLong(pair[1]);
                case "moon" -> moon = Long.parseLong(pair[1]);
                case "rain" -> rain = Float.parseFloat(pair[1]);
                case "biome" -> biome = pair[1];
                case "lightning" -> lightning = Integer.parseInt(pair[1]);
                case "water" -> water = Float.parseFloat(pair[1]);
                case "effects" -> {
                    for (String effect : pair[1].split(",")) {
                        effects.add(switch (effect) {
                            case "night_vision" -> class_1294.field_5925;
                            case "darkness" -> class_1294.field_38092;
                            case "conduit_power" -> class_1294.field_5927;
                            default -> throw new IllegalArgumentException("Unknown effect " + effect);
                        });
                    }
                }
                default -> throw new IllegalArgumentException("Unknown world setting " + pair[0]);
            }
        }
        String dimension = words.length > 1 ? words[1] : "overworld";
        class_5321<class_1937> key = switch (dimension) {
            case "overworld" -> class_1937.field_25179;
            case "nether" -> class_1937.field_25180;
            case "end" -> class_1937.field_25181;
            default -> class_5321.create("minecraft:dimension", dimension);
        };
        boolean skyLight = !dimension.equals("nether") && !dimension.equals("end");
        boolean joining = minecraft.field_1687 == null;
        // The moon count is added as whole days of 24000 ticks. Minecraft takes the moon phase as
        // the day count modulo 8, so moon=3 with time=6000 gives day time 78000, which is day 3
        // and phase 3.
        minecraft.field_1687 = new class_638(key, new class_2874(skyLight, skyLight), moon * 24_000L + time, rain,
                new class_2960(biome), lightning);
        minecraft.field_1724 = new class_746(effects, water);
        if (joining) {
            minecraft.method_1507(null);
        }
        System.out.println("In " + key.location() + " at time " + time + ", moon phase " + moon);
    }

    private void lightmap() {
        if (minecraft.field_1687 == null) {
            System.out.println("No world: the lightmap is drawn in a world");
            return;
        }
        minecraft.field_1773.method_22974().updateLightTexture(1.0F);
        System.out.println("Lightmap RRGGBB, block level 0-15 across, sky level 15 at the top");
        for (int sky = 15; sky >= 0; sky--) {
            StringBuilder row = new StringBuilder(String.format(Locale.ROOT, "sky %2d:", sky));
            for (int block = 0; block < 16; block++) {
                int abgr = minecraft.field_1773.method_22974().pixels().getPixel(block, sky);
                row.append(String.format(Locale.ROOT, " %02x%02x%02x", abgr & 0xFF, abgr >>> 8 & 0xFF, abgr >>> 16 & 0xFF));
            }
            System.out.println(row);
        }
    }
}
