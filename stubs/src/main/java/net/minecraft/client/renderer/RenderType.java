// Stand-in for Minecraft 1.21.1's RenderType: how a batch of vertices is drawn, here just its name (and texture).
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.ResourceLocation;

public class RenderType extends RenderStateShard {
    /** One type per name and texture, as the game caches them, so a batch can be found again. */
    private static final Map<String, RenderType> TYPES = new HashMap<>();

    protected RenderType(String name) {
        super(name);
    }

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
            boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name);
    }

    private static RenderType named(String name) {
        return TYPES.computeIfAbsent(name, RenderType::new);
    }

    public static RenderType debugFilledBox() {
        return named("debug_filled_box");
    }

    public static RenderType lightning() {
        return named("lightning");
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return named("entity_translucent[" + texture + "]");
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return named("entity_cutout_no_cull[" + texture + "]");
    }

    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new RenderType(name);
    }

    /** The shards a render type sets up; the stand-in draws nothing, so it keeps none. */
    public static final class CompositeState {
        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            public Builder setShaderState(RenderStateShard shard) {
                return this;
            }

            public Builder setTransparencyState(RenderStateShard shard) {
                return this;
            }

            public Builder setCullState(RenderStateShard shard) {
                return this;
            }

            public Builder setWriteMaskState(RenderStateShard shard) {
                return this;
            }

            public Builder setDepthTestState(RenderStateShard shard) {
                return this;
            }

            public CompositeState createCompositeState(boolean outline) {
                return new CompositeState();
            }
        }
    }
}
