// Stand-in for Blaze3D's DefaultVertexFormat: the vertex formats the game draws with.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    public static final VertexFormat POSITION_COLOR = new VertexFormat("position_color");
}
