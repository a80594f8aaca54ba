/*
 * Keeps the result of a desire analysis sent to the client as JSON and decides when it may be
 * shown in the appraisal panel. receive hands payloads carrying a "visual" key to
 * TempterMiasmaRenderer. An active payload stores one Analysis tied to the current level for 12
 * game ticks, while an inactive, empty or unparsable payload clears it. tick and isAnalyzed drop
 * or reject the stored result once the level object changes, the TEMPTER skill is no longer
 * toggled, or the expiry tick is reached, so the server has to resend within 12 ticks to keep rows
 * visible. The same toggle check also decides whether appraisalAttribute counts two analysis
 * modifiers, and render draws a disorientation vignette before the miasma charge.
 */
package com.lanbetro.tensuralower.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanbetro.tensuralower.client.render.TempterMiasmaRenderer;
import com.lanbetro.tensuralower.config.UniqueSkillsConfig;
import com.lanbetro.tensuralower.registry.ModEffects;
import com.lanbetro.tensuralower.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.util.client.RenderHelper;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;

public final class TempterClientState {
    /**
     * Level the stored analysis belongs to, compared by identity, so a dimension change or a new
     * world invalidates the analysis even if entity ids repeat.
     */
    private static ClientLevel analysisLevel;
    private static Analysis analysis;
    /**
     * Long.MIN_VALUE marks "nothing stored": no game time is below it, so expiry checks treat the
     * analysis as already expired.
     */
    private static long expiresAtTick = Long.MIN_VALUE;
    /**
     * Ids of the modifiers that appraisalAttribute leaves out of the analysis level and distance
     * attributes while the skill is not toggled.
     */
    private static final ResourceLocation ANALYSIS_LEVEL_ID =
            ResourceLocation.fromNamespaceAndPath("tensura_lower", "tempter_desire_analysis_level");
    private static final ResourceLocation ANALYSIS_DISTANCE_ID =
            ResourceLocation.fromNamespaceAndPath("tensura_lower", "tempter_desire_analysis_distance");

    private TempterClientState() {
    }

    /**
     * With no level loaded, or a null or blank payload, any stored analysis is cleared instead of
     * being kept.
     */
    public static void receive(String json) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || json == null || json.isBlank()) {
            clear();
            return;
        }
        try {
            JsonObject data = JsonParser.parseString(json).getAsJsonObject();
            // Visual payloads return before any field is touched, so a miasma update neither
            // replaces nor clears the current analysis.
            if (data.has("visual")) {
                TempterMiasmaRenderer.receive(data);
                return;
            }
            analysisLevel = minecraft.level;
            if (!data.has("active") || !data.get("active").getAsBoolean()) {
                clear();
                return;
            }
            // Missing keys fall back to 0 or an empty string through integer and text. A value of
            // the wrong JSON type throws and is caught below.
            analysis = new Analysis(
                    integer(data, "targetId"),
                    text(data, "influence"),
                    text(data, "resolve"),
                    text(data, "skillId"),
                    integer(data, "skillIndex"),
                    integer(data, "skillCount")
            );
            // Example: a payload received at game time 1000 stays valid while game time is below
            // 1012.
            expiresAtTick = minecraft.level.getGameTime() + 12L;
        } catch (RuntimeException ignored) {
            clear();
        }
    }

    /**
     * Uses <=, so at game time exactly equal to expiresAtTick the analysis is already dropped,
     * matching the strict > in isAnalyzed.
     */
    public static void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null
                || minecraft.level != analysisLevel
                || !isDesireAnalysisActive()
                || expiresAtTick <= minecraft.level.getGameTime()) {
            clear();
        }
    }

    /**
     * Re-checks every condition itself rather than relying on tick, so the answer stays correct
     * within a tick in which the level or toggle has just changed.
     */
    public static boolean isAnalyzed(int entityId) {
        Minecraft minecraft = Minecraft.getInstance();
        return analysis != null
                && minecraft.level != null
                && minecraft.level == analysisLevel
                && isDesireAnalysisActive()
                && expiresAtTick > minecraft.level.getGameTime()
                && analysis.targetId() == entityId;
    }

    public static void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        renderTemptationOverlay(graphics);
        TempterMiasmaRenderer.renderCharge(graphics);
    }

    /**
     * Draws 16 nested rectangular rings, each covering the inset between near and far, with alpha
     * fading toward the centre. Example on a 427x240 GUI: band = max(18, 240/7 = 34) = 34. Step 0
     * spans 0..2 px with alpha 65 (105 when the amplifier is above 0) times pulse. Step 15 drops
     * to about 1/16 of that. pulse swings between 0.7 and 1.0.
     */
    private static void renderTemptationOverlay(GuiGraphics graphics) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null) {
            return;
        }
        var effect = player.getEffect(ModEffects.getReference(ModEffects.DISORIENTATION));
        if (effect == null) {
            return;
        }
        int width = graphics.guiWidth();
        int height = graphics.guiHeight();
        // A faint full-screen tint goes down first, and the rings are layered on top of it.
        graphics.fill(0, 0, width, height, 0x1806050D);
        int band = Math.max(18, Math.min(width, height) / 7);
        double pulse = 0.85 + 0.15 * Math.sin(player.tickCount * 0.07);
        for (int step = 0; step < 16; step++) {
            int near = band * step / 16;
            int far = band * (step + 1) / 16;
            int alpha = (int) ((effect.getAmplifier() > 0 ? 105 : 65) * (1.0 - step / 16.0) * pulse);
            // The computed alpha goes in the top byte over a fixed RGB value.
            int color = (alpha << 24) | 0x30113e;
            graphics.fill(near, near, width - near, far, color);
            graphics.fill(near, height - far, width - near, height - near, color);
            graphics.fill(near, far, far, height - far, color);
            graphics.fill(width - far, far, width - near, height - far, color);
        }
    }

    /**
     * Shared gate for showing analysis data: it needs a local player, the config switch, and the
     * TEMPTER skill present and toggled. If the skill is missing, the result is false.
     */
    public static boolean isDesireAnalysisActive() {
        LocalPlayer player = Minecraft.getInstance().player;
        return player != null
                && UniqueSkillsConfig.TEMPTER_ENABLED.get()
                && SkillAPI.getSkillsFrom(player).getSkill(ModSkills.TEMPTER.get())
                .map(skill -> skill.isToggled())
                .orElse(false);
    }

    /**
     * Other attributes return their normal value. A missing attribute instance returns 0.
     */
    public static double appraisalAttribute(LocalPlayer player, Holder<Attribute> attribute) {
        ResourceLocation modifierId;
        if (attribute.equals(TensuraAttributes.ANALYSIS_LEVEL)) {
            modifierId = ANALYSIS_LEVEL_ID;
        } else if (attribute.equals(TensuraAttributes.ANALYSIS_DISTANCE)) {
            modifierId = ANALYSIS_DISTANCE_ID;
        } else {
            return player.getAttributeValue(attribute);
        }

        AttributeInstance actual = player.getAttribute(attribute);
        if (actual == null) {
            return 0.0D;
        }
        // While the skill is off but its modifier is still applied, the value is recomputed on a
        // throwaway instance holding the same base and every other modifier. The live attribute is
        // left untouched, and its no-op callback means nothing is reported back.
        if (!isDesireAnalysisActive() && actual.getModifier(modifierId) != null) {
            AttributeInstance withoutTempter = new AttributeInstance(attribute, ignored -> {
            });
            withoutTempter.setBaseValue(actual.getBaseValue());
            actual.getModifiers().stream()
                    .filter(modifier -> !modifier.id().equals(modifierId))
                    .forEach(withoutTempter::addTransientModifier);
            return withoutTempter.getValue();
        }
        return actual.getValue();
    }

    /**
     * Skips drawing when the opacity is 0.01 or lower. Otherwise the alpha is clamped to 4..255.
     * Example: opacity 0.5 gives round(127.5) = 128, so the alpha byte is 0x80.
     */
    public static void renderAnalysisExtension(GuiGraphics graphics, LivingEntity target, float opacity) {
        Minecraft minecraft = Minecraft.getInstance();
        if (target == null || graphics == null || minecraft.level == null
                || !isDesireAnalysisActive() || opacity <= 0.01F) {
            return;
        }

        int alpha = Math.max(4, Math.min(255, Math.round(opacity * 255.0F))) << 24;
        // A target without a matching, unexpired analysis only gets a placeholder row at y = 121.
        if (!isAnalyzed(target.getId())) {
            drawNativeRow(graphics,
                    Component.translatable("tensura_lower.tempter.appraisal.reading"),
                    128 - 7,
                    alpha | 0xffffff);
            return;
        }

        Component influence = Component.translatable("tensura_lower.tempter.appraisal.mind",
                Component.translatable("tensura_lower.tempter.influence." + analysis.influence()));
        Component resolve = Component.translatable("tensura_lower.tempter.appraisal.resolve",
                Component.translatable("tensura_lower.tempter.resolve." + analysis.resolve()));
        drawNativeRow(graphics, influence, 103 + 4, alpha | 0xffffff);

        // skillCount drives both the heading text and whether an unregistered id is shown raw.
        boolean hasSkill = analysis.skillCount() > 0;
        Component heading = hasSkill
                ? Component.translatable("tensura_lower.tempter.appraisal.skills",
                analysis.skillIndex(), analysis.skillCount())
                : Component.translatable("tensura_lower.tempter.appraisal.skills_empty");
        Component skillName = Component.translatable("tensura_lower.tempter.appraisal.no_skills");
        // Name fallback order: a registered skill gives its registry name, an unregistered id with
        // skillCount > 0 is shown as the raw string, and otherwise the "no skills" text stays.
        ResourceLocation skillId = ResourceLocation.tryParse(analysis.skillId());
        if (skillId != null && SkillAPI.getSkillRegistry().contains(skillId)) {
            skillName = SkillAPI.getSkillRegistry().get(skillId).getName();
        } else if (hasSkill) {
            skillName = Component.literal(analysis.skillId());
        }
        // Rows are stacked at fixed y positions 107, 121, 132 and 143, below the panel's own
        // content.
        drawNativeRow(graphics, heading, 128 - 7, alpha | 0xffffff);
        drawNativeRow(graphics, skillName, 128 + 4, alpha | 0xd9a8f0);
        drawNativeRow(graphics, resolve, 128 + 15, alpha | 0xffffff);
    }

    /**
     * Text wider than 79 px switches to RenderHelper's scrolling text so it does not overflow the
     * panel. Shorter text is drawn directly at x = 8.
     */
    private static void drawNativeRow(GuiGraphics graphics, Component text, int y, int color) {
        Font font = Minecraft.getInstance().font;
        if (font.width(text) > 79) {
            RenderHelper.drawSimpleScrollingText(graphics, font, text, 8, y, 12, color);
        } else {
            graphics.drawString(font, text, 8, y, color);
        }
    }

    /**
     * Only an absent key yields the default. A present value that is not a primitive throws, which
     * receive catches.
     */
    private static String text(JsonObject data, String key) {
        return data.has(key) ? data.get(key).getAsString() : "";
    }

    private static int integer(JsonObject data, String key) {
        return data.has(key) ? data.get(key).getAsInt() : 0;
    }

    /**
     * All three fields are reset together, so a half-cleared state where analysis is null but the
     * level is still set cannot persist.
     */
    private static void clear() {
        analysis = null;
        analysisLevel = null;
        expiresAtTick = Long.MIN_VALUE;
    }

    /**
     * targetId is matched against the client entity id in isAnalyzed. The other fields feed
     * translation keys and row text.
     */
    private record Analysis(int targetId,
                            String influence,
                            String resolve,
                            String skillId,
                            int skillIndex,
                            int skillCount) {
    }
}
