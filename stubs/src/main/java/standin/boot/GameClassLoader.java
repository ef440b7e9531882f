// The stand-in game's class loader: loads the game, the loaders' stand-ins and the mods, and weaves their mixins.
package standin.boot;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;

import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Child-first for everything but the JDK and the libraries the game ships, which come from the
 * parent once for all. Each class it defines first passes through the Mixin transformer, as in a
 * real launcher.
 */
public final class GameClassLoader extends URLClassLoader {
    private static final String[] PARENT_FIRST = {
        "java.", "javax.", "jdk.", "sun.", "com.sun.", "org.spongepowered.", "com.llamalad7.", "org.objectweb.asm.",
        "com.google.", "it.unimi.", "org.slf4j.", "org.lwjgl.", "org.jetbrains.", "org.intellij.", "org.apache.maven.",
        "org.codehaus.plexus.", "org.joml.", "org.jspecify.", "standin.boot.", "standin.StandInGame"
    };

    static {
        registerAsParallelCapable();
    }

    private IMixinTransformer transformer;

    public GameClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    void setTransformer(IMixinTransformer transformer) {
        this.transformer = transformer;
    }

    static boolean parentFirst(String name) {
        for (String prefix : PARENT_FIRST) {
            if (name.startsWith(prefix)) return true;
        }
        return false;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (parentFirst(name)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) c = findClass(name);
            if (resolve) resolveClass(c);
            return c;
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        byte[] bytes = readClass(name);
        if (transformer != null) {
            bytes = bytes == null
                    ? transformer.generateClass(MixinEnvironment.getCurrentEnvironment(), name)
                    : transformer.transformClassBytes(name, name, bytes);
        }
        if (bytes == null) throw new ClassNotFoundException(name);
        return defineClass(name, bytes, 0, bytes.length);
    }

    /** Resources come from this loader's own class path, which is the whole of it. */
    @Override
    public URL getResource(String name) {
        URL url = findResource(name);
        return url != null ? url : super.getResource(name);
    }

    @Override
    public java.util.Enumeration<URL> getResources(String name) throws IOException {
        return findResources(name);
    }

    /** The class file as found on the class path, or null. */
    byte[] readClass(String name) {
        try (InputStream in = getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }
}
