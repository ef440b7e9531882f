// Stand-in for the Iris class net.irisshaders.iris.api.v0.IrisApi.
package net.irisshaders.iris.api.v0;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/** Iris's public API: whether a shader pack is in use, read from Iris's settings in the game dir. */
public final class IrisApi {
    private static final IrisApi INSTANCE = new IrisApi();

    private IrisApi() {}

    public static IrisApi getInstance() {
        return INSTANCE;
    }

    /** True when {@code config/iris.properties} enables shaders and names a pack found in {@code shaderpacks/}. */
    public boolean isShaderPackInUse() {
        Properties settings = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of("config", "iris.properties"))) {
            settings.load(reader);
        } catch (IOException absent) {
            return false;
        }
        String pack = settings.getProperty("shaderPack", "");
        return Boolean.parseBoolean(settings.getProperty("enableShaders", "true"))
                && !pack.isEmpty() && Files.exists(Path.of("shaderpacks", pack));
    }
}
