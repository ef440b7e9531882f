package dev.ixdevan.swinginglanterns.client.ui.core;

/// A texture the settings UI can draw through [UiCanvas#blit], named as a
/// `namespace:path` resource id with its pixel size.
public final class UiTexture {
    private final String namespace;
    private final String path;
    private final int width;
    private final int height;
    /**
     * Mutable and left out of equals and hashCode.
     */
    private Object adapterHandle;

    private UiTexture(String namespace, String path, int width, int height) {
        // Non-positive sizes are rejected. whole() uses 1x1 to satisfy this.
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException(
                    "texture size must be positive: " + width + "x" + height);
        }
        this.namespace = namespace;
        this.path = path;
        this.width = width;
        this.height = height;
    }

    /// Parses `namespace:path`, defaulting a bare path to `minecraft`.
    public static UiTexture of(String id, int width, int height) {
        // Splits at the first colon, so "a:b:c" gives namespace "a" and path "b:c".
        int colon = id.indexOf(':');
        return colon < 0
                ? new UiTexture("minecraft", id, width, height)
                : new UiTexture(id.substring(0, colon), id.substring(colon + 1), width, height);
    }

    /// A texture with a size of 1x1.
    public static UiTexture whole(String id) {
        // Because size is part of equality, this never equals the same id registered with its real
        // size.
        return of(id, 1, 1);
    }

    public String namespace() {
        return namespace;
    }

    public String path() {
        return path;
    }

    /**
     * Always holds a colon, so "lantern" comes back as "minecraft:lantern".
     */
    public String id() {
        return namespace + ":" + path;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    /// The adapter's binding, opaque to the UI.
    public Object adapterHandle() {
        return adapterHandle;
    }

    public void setAdapterHandle(Object handle) {
        this.adapterHandle = handle;
    }

    @Override
    public boolean equals(Object o) {
        // Size is part of identity. The same id at two sizes gives two distinct textures.
        return o instanceof UiTexture t
                && t.width == width && t.height == height
                && t.namespace.equals(namespace) && t.path.equals(path);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields equals compares, so equal textures hash alike.
        return (namespace.hashCode() * 31 + path.hashCode()) * 31 + width * 7919 + height;
    }

    @Override
    public String toString() {
        return id() + " (" + width + "x" + height + ")";
    }
}
