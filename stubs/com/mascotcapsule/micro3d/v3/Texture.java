/*
 * Stand-in for the handset's 3D library (Mascot Capsule micro3d), which no registry serves. It
 * holds only what the game calls: a texture reads its resource and draws nothing.
 */
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;
import java.io.InputStream;

public class Texture {

    private byte[] data;

    /**
     * Reads the named resource through the same path as the game's own reads; a missing one
     * throws.
     */
    public Texture(String name, boolean forModel) throws IOException {
        InputStream in = "a".getClass().getResourceAsStream(name);

        if (in == null) {
            throw new IOException("no texture " + name);
        }

        data = new byte[in.available()];
        in.read(data);
        in.close();
    }

    public void dispose() {
        data = null;
    }
}
