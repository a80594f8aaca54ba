// Stand-in for GeckoLib 4's BakedGeoModel: a .geo.json model read from the resources, its cubes ready to draw.
package software.bernie.geckolib.cache.object;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.ResourceLocation;

public final class BakedGeoModel {
    private static final Map<ResourceLocation, BakedGeoModel> CACHE = new ConcurrentHashMap<>();

    /** Cubes as {minX, minY, minZ, maxX, maxY, maxZ} in blocks. */
    private final List<float[]> cubes;

    private BakedGeoModel(List<float[]> cubes) {
        this.cubes = cubes;
    }

    /** The model at assets/namespace/path; a missing file fails, as GeckoLib does. */
    public static BakedGeoModel load(ResourceLocation location) {
        return CACHE.computeIfAbsent(location, BakedGeoModel::read);
    }

    private static BakedGeoModel read(ResourceLocation location) {
        String path = "assets/" + location.getNamespace() + "/" + location.getPath();
        // Reads from the classpath, not the resource manager, and the cache is never cleared, so
        // resource packs and reloads change nothing, unlike GeckoLib.
        try (InputStream in = BakedGeoModel.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalStateException("Unable to find model file: " + location);
            }
            JsonObject file = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            List<float[]> cubes = new ArrayList<>();
            for (JsonElement geometry : file.getAsJsonArray("minecraft:geometry")) {
                JsonArray bones = geometry.getAsJsonObject().getAsJsonArray("bones");
                for (JsonElement bone : bones == null ? new JsonArray() : bones) {
                    JsonArray boneCubes = bone.getAsJsonObject().getAsJsonArray("cubes");
                    for (JsonElement cube : boneCubes == null ? new JsonArray() : boneCubes) {
                        JsonArray origin = cube.getAsJsonObject().getAsJsonArray("origin");
                        JsonArray size = cube.getAsJsonObject().getAsJsonArray("size");
                        float[] box = new float[6];
                        for (int axis = 0; axis < 3; axis++) {
                            // Only origin and size are kept, in sixteenths of a block: origin 4,
                            // size 8 gives 0.25 to 0.75; GeckoLib also applies pivots, rotations,
                            // inflate and UVs.
                            box[axis] = origin.get(axis).getAsFloat() / 16.0F;
                            box[axis + 3] = box[axis] + size.get(axis).getAsFloat() / 16.0F;
                        }
                        cubes.add(box);
                    }
                }
            }
            return new BakedGeoModel(cubes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Draws every cube in the pose, in the colour given as ARGB. */
    public void render(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {
        for (float[] cube : cubes) {
            ModelPart.drawBox(poseStack.last(), buffer, cube[0], cube[1], cube[2], cube[3], cube[4], cube[5],
                    packedLight, packedOverlay, color);
        }
    }
}
