// Stand-in for Minecraft 1.21.1's MultiBufferSource: a buffer per render type; the stand-in counts what is drawn.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    /** Buffers whose vertices count as drawn when their batch ends. */
    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, Integer> pending = new HashMap<>();
        private final Map<RenderType, Integer> drawn = new HashMap<>();

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            return new VertexConsumer() {
                @Override
                public VertexConsumer addVertex(float x, float y, float z) {
                    pending.merge(renderType, 1, Integer::sum);
                    return this;
                }

                @Override
                public VertexConsumer setColor(int red, int green, int blue, int alpha) {
                    return this;
                }
            };
        }

        /** Ends every batch still open. */
        public void endBatch() {
            for (RenderType renderType : java.util.List.copyOf(pending.keySet())) {
                endBatch(renderType);
            }
        }

        public void endBatch(RenderType renderType) {
            Integer vertices = pending.remove(renderType);
            if (vertices != null) {
                drawn.merge(renderType, vertices, Integer::sum);
            }
        }

        /** The vertices drawn in that render type so far. */
        public int drawnVertices() {
            return drawn.values().stream().mapToInt(Integer::intValue).sum();
        }

        public int drawnVertices(RenderType renderType) {
            return drawn.getOrDefault(renderType, 0);
        }
    }
}
