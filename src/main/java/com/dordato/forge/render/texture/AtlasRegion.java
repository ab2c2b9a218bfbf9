package com.dordato.forge.render.texture;

/**
 * A rectangle of a texture atlas, in texels: its top-left corner and its size.
 */
public class AtlasRegion {

    public final int x;
    public final int y;
    public final int width;
    public final int height;

    public AtlasRegion(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
