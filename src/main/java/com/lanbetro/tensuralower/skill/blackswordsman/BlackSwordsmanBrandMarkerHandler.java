/*
 * Gives each sacrificed enemy a single item-display entity riding it as a floating brand icon,
 * found again later by a scoreboard tag. ensureMarker creates or deduplicates the marker,
 * tickMarker discards a marker whose vehicle is no longer a live sacrifice, and
 * removeAttachedMarkers strips markers before the enemy is discarded.
 */
package com.lanbetro.tensuralower.skill.blackswordsman;

import com.lanbetro.tensuralower.registry.ModItems;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Black Swordsman branded-enemy marker.
 *
 * A display-only item entity rides the sacrificed enemy and shows the brand marker item.
 */
public final class BlackSwordsmanBrandMarkerHandler {

    /**
     * This scoreboard tag is what sets these displays apart from any other item display riding the
     * same entity.
     */
    private static final String DISPLAY_MARKER_SCOREBOARD_TAG = "tensura_lower_black_swordsman_brand_marker";
    private static final double MARKER_HEIGHT_OFFSET = 0.44D;

    private BlackSwordsmanBrandMarkerHandler() {
    }

    /**
     * Keeps the first tagged marker among the target's passengers and discards any extras, so
     * repeated calls converge on exactly one marker.
     */
    public static void ensureMarker(LivingEntity target) {
        if (!(target.level() instanceof ServerLevel level)
                || !target.isAlive()
                || target.isRemoved()
                || !BlackSwordsmanBrandHandler.isSacrificed(target)) {
            return;
        }

        Display.ItemDisplay keptMarker = null;
        // The passenger list is copied because discarding a passenger changes the live list.
        for (Entity passenger : List.copyOf(target.getPassengers())) {
            if (!(passenger instanceof Display.ItemDisplay marker) || !isDisplayMarker(marker)) {
                continue;
            }
            if (keptMarker == null) {
                keptMarker = marker;
            } else {
                marker.discard();
            }
        }

        if (keptMarker != null) {
            // An existing marker only has its item re-set; its position and transformation are
            // left as they are.
            keptMarker.getSlot(0).set(new ItemStack(ModItems.SACRIFICE_BRAND_MARKER.get()));
            return;
        }

        Display.ItemDisplay marker = new Display.ItemDisplay(EntityType.ITEM_DISPLAY, level);
        configureDisplayMarker(marker, target);
        marker.addTag(DISPLAY_MARKER_SCOREBOARD_TAG);
        marker.setPos(target.getX(), target.getY(), target.getZ());
        // The marker is discarded if it cannot join the level or cannot ride the target, so no
        // unattached marker is left behind.
        if (!level.addFreshEntity(marker) || !marker.startRiding(target, true)) {
            marker.discard();
        }
    }

    public static void removeAttachedMarkers(LivingEntity target) {
        if (target == null) {
            return;
        }

        for (Entity passenger : List.copyOf(target.getPassengers())) {
            if (passenger instanceof Display.ItemDisplay marker && isDisplayMarker(marker)) {
                marker.discard();
            }
        }
    }

    /**
     * Meant to run each tick for a marker; it removes the marker once its vehicle dies, is removed
     * or loses the sacrifice flag, and re-sets the item every 20 of its own ticks.
     */
    public static void tickMarker(Display.ItemDisplay marker) {
        if (marker == null || marker.level().isClientSide()) {
            return;
        }

        Entity vehicle = marker.getVehicle();
        if (!(vehicle instanceof LivingEntity target)
                || !target.isAlive()
                || target.isRemoved()
                || !BlackSwordsmanBrandHandler.isSacrificed(target)) {
            marker.discard();
            return;
        }

        if (marker.tickCount % 20 == 0) {
            marker.getSlot(0).set(new ItemStack(ModItems.SACRIFICE_BRAND_MARKER.get()));
        }
    }

    public static boolean isBrandMarker(Entity entity) {
        return entity instanceof Display.ItemDisplay marker && isDisplayMarker(marker);
    }

    /**
     * Writes the display's current state to NBT, overrides the display fields and loads it back,
     * so all fields not listed here keep their defaults.
     */
    private static void configureDisplayMarker(Display.ItemDisplay marker, LivingEntity target) {
        CompoundTag displayData = new CompoundTag();
        marker.saveWithoutId(displayData);
        displayData.putString("billboard", "center");
        displayData.putString("item_display", "gui");
        displayData.putFloat("view_range", 1.0F);
        displayData.putFloat("shadow_radius", 0.0F);
        displayData.putFloat("shadow_strength", 0.0F);
        displayData.putFloat("width", 0.72F);
        displayData.putFloat("height", 0.72F);

        CompoundTag brightness = new CompoundTag();
        // Full block and sky light keep the icon bright at night and underground.
        brightness.putInt("block", 15);
        brightness.putInt("sky", 15);
        displayData.put("brightness", brightness);

        // Raises the icon by a quarter of the target's height plus 0.44; a 1.95-tall zombie gives
        // 0.4875 + 0.44 = 0.9275.
        float verticalTranslation = (float) (target.getBbHeight() * 0.25D + MARKER_HEIGHT_OFFSET);
        CompoundTag transformation = new CompoundTag();
        transformation.put("translation", floatList(0.0F, verticalTranslation, 0.0F));
        transformation.put("scale", floatList(0.72F, 0.72F, 0.72F));
        // (0, 0, 0, 1) is the identity quaternion, so the icon has no rotation beyond its
        // billboard facing.
        transformation.put("left_rotation", floatList(0.0F, 0.0F, 0.0F, 1.0F));
        transformation.put("right_rotation", floatList(0.0F, 0.0F, 0.0F, 1.0F));
        displayData.put("transformation", transformation);

        marker.load(displayData);
        marker.setNoGravity(true);
        marker.setInvulnerable(true);
        marker.setSilent(true);
        marker.getSlot(0).set(new ItemStack(ModItems.SACRIFICE_BRAND_MARKER.get()));
    }

    private static ListTag floatList(float... values) {
        ListTag list = new ListTag();
        for (float value : values) {
            list.add(FloatTag.valueOf(value));
        }
        return list;
    }

    private static boolean isDisplayMarker(Display.ItemDisplay marker) {
        return marker.getTags().contains(DISPLAY_MARKER_SCOREBOARD_TAG);
    }
}
