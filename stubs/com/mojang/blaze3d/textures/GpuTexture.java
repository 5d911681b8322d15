// Stand-in for Blaze3D's GpuTexture: a handle to video memory, which close() frees. Not Minecraft's code.
package com.mojang.blaze3d.textures;

public class GpuTexture implements AutoCloseable {
    private boolean closed;

    @Override
    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }
}
