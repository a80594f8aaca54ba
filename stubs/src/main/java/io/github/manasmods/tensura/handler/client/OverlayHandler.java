// Stand-in for Tensura's OverlayHandler: the host's HUD layer: the magicule bar, and the analysis of what the player looks at.
package io.github.manasmods.tensura.handler.client;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.storage.ability.IAbility;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class OverlayHandler {
    private static final ResourceLocation MANA_BAR = ResourceLocation.fromNamespaceAndPath("tensura", "textures/player_hud/mana_bar.png");
    private static GuiGraphics graphics;
    private static float analysisOpacity;

    private OverlayHandler() {}

    /** The layer the host adds to the HUD. */
    public static void render(GuiGraphics guiGraphics, DeltaTracker deltaTracker) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return;
        }
        graphics = guiGraphics;
        renderStatusBars();
        LivingEntity target = analysisTarget(player);
        analysisOpacity = target == null ? 0.0F : 1.0F;
        if (target != null) {
            renderEntityAnalysis(target);
        }
    }

    /** The magicule bar, as long as the share of magicules left. */
    private static void renderStatusBars() {
        LocalPlayer player = Minecraft.getInstance().player;
        double maximum = EnergyHelper.getMaxMagicule(player);
        double share = maximum <= 0.0D ? 0.0D : Math.min(1.0D, TensuraStorages.getExistenceFrom(player).getMagicule() / maximum);
        graphics.blit(MANA_BAR, 8, graphics.guiHeight() - 24, 0, 0, (int) Math.round(81 * share), 5);
    }

    /** With an analysis level, the living entity looked at within the analysis distance. */
    private static LivingEntity analysisTarget(LocalPlayer player) {
        double distance = player.getAttributeValue(TensuraAttributes.ANALYSIS_DISTANCE);
        if (player.getAttributeValue(TensuraAttributes.ANALYSIS_LEVEL) <= 0.0D || distance <= 0.0D) {
            return null;
        }
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getLookAngle().scale(distance));
        LivingEntity nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (Entity entity : Minecraft.getInstance().level.entitiesForRendering()) {
            if (entity instanceof LivingEntity living && !entity.getUUID().equals(player.getUUID())) {
                double hit = entity.getBoundingBox().clip(eye, end).map(eye::distanceTo).orElse(Double.MAX_VALUE);
                if (hit < nearestDistance) {
                    nearest = living;
                    nearestDistance = hit;
                }
            }
        }
        return nearest;
    }

    /** The target's name, then the abilities on its keys. */
    private static void renderEntityAnalysis(LivingEntity target) {
        Minecraft minecraft = Minecraft.getInstance();
        graphics.drawString(minecraft.font, target.getName(), 8, 96, 0xFFFFFF);
        IAbility abilities = TensuraStorages.getAbilityFrom(target);
        int y = 107;
        for (AbilitySlot slot : abilities.getAbilitySlots(abilities.getSelectedPreset())) {
            if (slot.getSkill() != null) {
                graphics.drawString(minecraft.font, slot.getSkill().getName(), 8, y, 0xFFFFFF);
                y += 11;
            }
        }
    }
}
