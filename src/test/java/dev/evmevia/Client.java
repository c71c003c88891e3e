package dev.evmevia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Starts the mod through the stand-in launcher in a JVM of its own (Mixin boots once a JVM) and types commands. */
final class Client {
    private Client() {
    }

    /** Everything the client printed and logged while it ran the commands, then quit. */
    static String run(Path game, String... commands) throws Exception {
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "standin.launch.Launcher", game.toString(), "target/classes")
                .redirectErrorStream(true).start();
        try (OutputStream in = process.getOutputStream()) {
            in.write((String.join("\n", commands) + "\nquit\n").getBytes(StandardCharsets.UTF_8));
        }
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), output);
        return output;
    }

    static JsonObject config(Path game) throws Exception {
        return JsonParser.parseString(Files.readString(game.resolve("config/evmevia.json"))).getAsJsonObject();
    }
}
