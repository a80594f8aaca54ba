// Stand-in for Blaze3D's VertexFormat: what each vertex carries and how vertices make shapes.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    private final String name;

    VertexFormat(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public enum Mode {
        /**
         * Only QUADS here; Blaze3D has more modes.
         */
        QUADS
    }
}
