package standin.launch;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Stand-in for Fabric Loader's class loader: loads the game, the mod and its mixin targets itself,
 * passing each class through Mixin. The launcher's own classes and the libraries come from its parent.
 */
final class TransformingClassLoader extends URLClassLoader {
    private static final String[] PARENT_FIRST = {"java.", "javax.", "jdk.", "sun.", "org.spongepowered.",
        "org.objectweb.asm.", "org.slf4j.", "com.google.gson.", "org.lwjgl.", "net.fabricmc.", "standin.launch."};

    static {
        ClassLoader.registerAsParallelCapable();
    }

    TransformingClassLoader(URL mod, ClassLoader parent) {
        super(new URL[] {mod}, parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        for (String prefix : PARENT_FIRST) {
            if (name.startsWith(prefix)) {
                return super.loadClass(name, resolve);
            }
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type == null) {
                byte[] bytes = classBytes(name);
                if (bytes == null) {
                    throw new ClassNotFoundException(name);
                }
                bytes = StandInMixinService.transformer().transformClassBytes(name, name, bytes);
                type = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) {
                resolveClass(type);
            }
            return type;
        }
    }

    /** The class file's bytes, from the mod first, then from the game and the libraries; null when none. */
    byte[] classBytes(String name) {
        String path = name.replace('.', '/') + ".class";
        URL url = findResource(path);
        if (url == null) {
            url = getParent().getResource(path);
        }
        if (url == null) {
            return null;
        }
        try (InputStream in = url.openStream()) {
            return in.readAllBytes();
        } catch (IOException exception) {
            return null;
        }
    }
}
