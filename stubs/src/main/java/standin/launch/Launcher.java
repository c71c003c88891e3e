package standin.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

/**
 * Stand-in for Fabric Loader's start: java standin.launch.Launcher GAME_DIR MOD (the mod's jar or
 * classes folder). Reads the mod's fabric.mod.json, applies its mixin configs with the real Mixin
 * library, calls its client entrypoints, then starts the stand-in client.
 */
public final class Launcher {
    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of(args.length > 0 ? args[0] : "run").toAbsolutePath();
        Path mod = Path.of(args.length > 1 ? args[1] : "target/classes").toAbsolutePath();
        Files.createDirectories(gameDir);
        FabricLoader.start(gameDir);

        TransformingClassLoader loader = new TransformingClassLoader(mod.toUri().toURL(), Launcher.class.getClassLoader());
        Thread.currentThread().setContextClassLoader(loader);
        StandInMixinService.use(loader);
        URL descriptor = loader.findResource("fabric.mod.json");
        if (descriptor == null) {
            throw new IllegalArgumentException("No fabric.mod.json in " + mod);
        }
        JsonObject metadata;
        try (InputStream in = descriptor.openStream()) {
            metadata = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }

        MixinBootstrap.init();
        // The side must be known before the first class loads, or each config's "client" list is skipped.
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        for (JsonElement config : metadata.getAsJsonArray("mixins")) {
            Mixins.addConfiguration(config.getAsString());
        }
        // Mixin applies nothing before its DEFAULT phase, and the way there is not public.
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);

        for (JsonElement entrypoint : metadata.getAsJsonObject("entrypoints").getAsJsonArray("client")) {
            Class<?> type = Class.forName(entrypoint.getAsString(), true, loader);
            ((ClientModInitializer) type.getDeclaredConstructor().newInstance()).onInitializeClient();
        }
        Class.forName("standin.client.Console", true, loader).getMethod("run", Path.class).invoke(null, gameDir);
    }
}
