/*
 * Lets a player hold a key to see ore blocks through walls, in four tiers that cost more magicules
 * as the tier rises. On the server, onHeld checks energy once every 20 ticks and grants mastery
 * points at the same pace. While the key is held, the server also sends the held mode to the
 * player in an OreDetectorStatePayload, and it sends -1 on release, on mastery and on forgetting.
 * On the client, receiveClientDetectionState stores the mode and a timestamp in static fields.
 * Highlight providers registered once in SkillClientUtils.XRAY_TYPES read those fields and only
 * answer when their tier is active and the state is under half a second old.
 */
package com.lanbetro.tensuralower.skill.oredetector;

import com.lanbetro.tensuralower.network.OreDetectorStatePayload;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillClientUtils;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;

public final class OreDetectorSkill extends Skill {
    /**
     * Mode indices are contiguous, from 0 (the cheapest tier) to 3 (the dearest), and every range
     * check in this class relies on that.
     */
    public static final int TIER_4_MODE = 0;
    public static final int TIER_3_MODE = 1;
    public static final int TIER_2_MODE = 2;
    public static final int TIER_1_MODE = 3;
    /**
     * Sent to the client to stop detection, and any value outside 0..3 clears the client state.
     */
    public static final int NO_ACTIVE_MODE = -1;

    private static final int LEARNING_POINTS_REQUIRED = 100;
    private static final int NORMAL_RANGE = 10;
    /**
     * Radius handed to XrayType, so mastery doubles the detection range from 10 to 20.
     */
    private static final int MASTERED_RANGE = 20;

    private static final double TIER_4_COST = 85.0D;
    private static final double TIER_3_COST = 320.0D;
    private static final double TIER_2_COST = 850.0D;
    private static final double TIER_1_COST = 1500.0D;
    /**
     * Mastery halves the cost, so tier 1 costs 1500 before mastery and 750 after.
     */
    private static final double MASTERED_COST_MULTIPLIER = 0.5D;

    private static final ResourceLocation MAGIC_ORE =
            ResourceLocation.fromNamespaceAndPath("tensura", "magic_ore");
    private static final ResourceLocation DEEPSLATE_MAGIC_ORE =
            ResourceLocation.fromNamespaceAndPath("tensura", "deepslate_magic_ore");

    /**
     * Both client fields are volatile, so a write from receiveClientDetectionState is visible to
     * the providers on whichever thread reads them.
     */
    private static volatile int clientActiveMode = NO_ACTIVE_MODE;
    private static volatile long clientLastUpdateTime = 0L;

    /**
     * Static guard so that building the skill more than once does not add duplicate providers to
     * the shared XRAY_TYPES list.
     */
    private static boolean xrayTypesRegistered = false;

    public OreDetectorSkill() {
        super(SkillType.EXTRA);
        registerXrayTypes();
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath(
                "tensura_lower",
                "textures/skill/ore_detector.png"
        );
    }

    @Override
    public boolean checkAcquiringRequirement(Player player, double newEP) {
        return SkillUtils.isSkillMastered(player, ExtraSkills.UNIVERSAL_PERCEPTION.get())
                && SkillUtils.isSkillMastered(player, ExtraSkills.SENSE_HEAT_SOURCE.get())
                && SkillUtils.isSkillMastered(player, ExtraSkills.SENSE_SOUNDWAVE.get());
    }

    @Override
    public int getAcquirementMastery(LivingEntity entity) {
        return -LEARNING_POINTS_REQUIRED;
    }

    /**
     * Adds eight fixed-colour providers, three for tier 4, three for tier 3 and two for tier 2,
     * plus one animated provider for tier 1.
     */
    private void registerXrayTypes() {
        if (xrayTypesRegistered) {
            return;
        }

        xrayTypesRegistered = true;

        // The colour arguments are red, green, blue and alpha, each in the range 0 to 1.
        registerStaticXray(
                TIER_4_MODE,
                state -> state.is(Blocks.REDSTONE_ORE) || state.is(Blocks.DEEPSLATE_REDSTONE_ORE),
                1.0F, 0.0F, 0.0F, 1.0F
        );
        registerStaticXray(
                TIER_4_MODE,
                state -> state.is(Blocks.LAPIS_ORE) || state.is(Blocks.DEEPSLATE_LAPIS_ORE),
                0.1F, 0.3F, 1.0F, 1.0F
        );
        registerStaticXray(
                TIER_4_MODE,
                state -> state.is(Blocks.NETHER_QUARTZ_ORE),
                0.95F, 0.95F, 0.95F, 1.0F
        );

        registerStaticXray(
                TIER_3_MODE,
                state -> state.is(Blocks.COPPER_ORE) || state.is(Blocks.DEEPSLATE_COPPER_ORE),
                1.0F, 0.45F, 0.1F, 1.0F
        );
        registerStaticXray(
                TIER_3_MODE,
                state -> state.is(Blocks.IRON_ORE) || state.is(Blocks.DEEPSLATE_IRON_ORE),
                0.76F, 0.58F, 0.42F, 1.0F
        );
        registerStaticXray(
                TIER_3_MODE,
                state -> state.is(Blocks.GOLD_ORE)
                        || state.is(Blocks.DEEPSLATE_GOLD_ORE)
                        || state.is(Blocks.NETHER_GOLD_ORE),
                1.0F, 0.82F, 0.1F, 1.0F
        );

        registerStaticXray(
                TIER_2_MODE,
                state -> state.is(Blocks.DIAMOND_ORE) || state.is(Blocks.DEEPSLATE_DIAMOND_ORE),
                0.1F, 0.95F, 1.0F, 1.0F
        );
        registerStaticXray(
                TIER_2_MODE,
                state -> state.is(Blocks.ANCIENT_DEBRIS),
                0.35F, 0.35F, 0.35F, 1.0F
        );

        // The tier 1 provider is built inline because its colour comes from the clock on each
        // call, which makes magic ore cycle through hues; it matches blocks by registry id.
        SkillClientUtils.XRAY_TYPES.add(player -> {
            Integer radius = getDetectionRadius(player, TIER_1_MODE);

            if (radius == null) {
                return null;
            }

            float[] color = getRainbowColor();
            return new SkillClientUtils.XrayType(
                    OreDetectorSkill::isMagicOre,
                    radius,
                    color[0], color[1], color[2], 1.0F
            );
        });
    }

    /**
     * Returns null unless requiredMode is the active mode, so only one tier's providers yield a
     * type at a time.
     */
    private void registerStaticXray(
            int requiredMode,
            Predicate<BlockState> predicate,
            float red,
            float green,
            float blue,
            float alpha
    ) {
        SkillClientUtils.XRAY_TYPES.add(player -> {
            Integer radius = getDetectionRadius(player, requiredMode);

            if (radius == null) {
                return null;
            }

            return new SkillClientUtils.XrayType(
                    predicate,
                    radius,
                    red, green, blue, alpha
            );
        });
    }

    /**
     * Returns null when this tier is inactive or the state is invalid, and otherwise returns a
     * radius. The cheap mode test comes first. A stale state or a missing skill clears the state,
     * so every later provider fails the mode test at once.
     */
    private Integer getDetectionRadius(Player player, int requiredMode) {
        if (clientActiveMode != requiredMode) {
            return null;
        }

        // Example: an update at time T checked at T plus 0.6 s gives 600,000,000 ns, which is over
        // the limit, so the state clears. The server therefore has to resend more often than every
        // half second.
        long timeSinceUpdate = System.nanoTime() - clientLastUpdateTime;

        // The client state expires unless the server refreshes it within half a second.
        if (timeSinceUpdate < 0L || timeSinceUpdate > 500_000_000L) {
            clearClientDetectionState();
            return null;
        }

        // Empty when the player no longer has this skill, for example after forgetting it.
        Optional<ManasSkillInstance> optionalInstance =
                SkillAPI.getSkillsFrom(player).getSkill(this);

        if (optionalInstance.isEmpty()) {
            clearClientDetectionState();
            return null;
        }

        ManasSkillInstance instance = optionalInstance.get();

        return instance.isMastered(player) ? MASTERED_RANGE : NORMAL_RANGE;
    }

    private static boolean isMagicOre(BlockState state) {
        // Compares the block's registry id with the two tensura ids, since those blocks are only
        // known here by id.
        ResourceLocation blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return MAGIC_ORE.equals(blockId) || DEEPSLATE_MAGIC_ORE.equals(blockId);
    }

    /**
     * Cycles every 6000 ms, and the three channels are offset by 2π/3 and 4π/3. At t = 0, red is
     * 0.5, green about 0.93 and blue about 0.07. Each channel stays within 0 to 1.
     */
    private static float[] getRainbowColor() {
        double time = (System.currentTimeMillis() % 6000L) / 6000.0D;
        double angle = time * Math.PI * 2.0D;

        float red = (float) (0.5D + 0.5D * Math.sin(angle));
        float green = (float) (0.5D + 0.5D * Math.sin(angle + 2.09439510239D));
        float blue = (float) (0.5D + 0.5D * Math.sin(angle + 4.18879020479D));

        return new float[]{red, green, blue};
    }

    /**
     * A valid mode renews the timestamp and opens a new half-second window. The stop value -1 and
     * other out-of-range values clear the state.
     */
    public static void receiveClientDetectionState(int mode) {
        if (mode < TIER_4_MODE || mode > TIER_1_MODE) {
            clearClientDetectionState();
            return;
        }

        clientActiveMode = mode;
        clientLastUpdateTime = System.nanoTime();
    }

    private static void clearClientDetectionState() {
        clientActiveMode = NO_ACTIVE_MODE;
        clientLastUpdateTime = 0L;
    }

    /**
     * Only a ServerPlayer receives the payload, and other entities are ignored.
     */
    private static void sendDetectionState(LivingEntity entity, int mode) {
        if (entity instanceof ServerPlayer serverPlayer) {
            PacketDistributor.sendToPlayer(
                    serverPlayer,
                    new OreDetectorStatePayload(mode)
            );
        }
    }

    private static void sendStopDetection(LivingEntity entity) {
        sendDetectionState(entity, NO_ACTIVE_MODE);
    }

    @Override
    public int getMaxMastery() {
        return 1_000;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        // Four modes, matching indices 0 to 3.
        return 4;
    }

    @Override
    public boolean canScroll(ManasSkillInstance instance, LivingEntity user, int mode) {
        return true;
    }

    @Override
    public int nextMode(
            LivingEntity user,
            ManasSkillInstance instance,
            int currentMode,
            boolean reverse
    ) {
        // An invalid current mode resets to one end: forward gives tier 4 and reverse gives tier
        // 1. Valid modes wrap, so forward from 3 gives 0 and reverse from 0 gives 3.
        if (currentMode < TIER_4_MODE || currentMode > TIER_1_MODE) {
            return reverse ? TIER_1_MODE : TIER_4_MODE;
        }

        if (reverse) {
            return currentMode == TIER_4_MODE
                    ? TIER_1_MODE
                    : currentMode - 1;
        }

        return currentMode == TIER_1_MODE
                ? TIER_4_MODE
                : currentMode + 1;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // Unknown indices fall through to a fixed placeholder id.
        return switch (mode) {
            case TIER_4_MODE -> "tier_4_detection";
            case TIER_3_MODE -> "tier_3_detection";
            case TIER_2_MODE -> "tier_2_detection";
            case TIER_1_MODE -> "tier_1_detection";
            default -> "unknown";
        };
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case TIER_4_MODE -> Component.translatable(
                    "tensura_lower.skill.ore_detector.mode.tier_4"
            );
            case TIER_3_MODE -> Component.translatable(
                    "tensura_lower.skill.ore_detector.mode.tier_3"
            );
            case TIER_2_MODE -> Component.translatable(
                    "tensura_lower.skill.ore_detector.mode.tier_2"
            );
            case TIER_1_MODE -> Component.translatable(
                    "tensura_lower.skill.ore_detector.mode.tier_1"
            );
            default -> Component.literal("Unknown Mode");
        };
    }

    @Override
    public boolean canBeSlotted(
            ManasSkillInstance instance,
            LivingEntity user,
            int mode
    ) {
        return mode >= TIER_4_MODE && mode <= TIER_1_MODE;
    }

    @Override
    public boolean canActivateSkill(
            ManasSkillInstance instance,
            LivingEntity user,
            int mode
    ) {
        if (!super.canActivateSkill(instance, user, mode)) {
            return false;
        }

        // Only valid mode indices can activate, and only after the base class checks pass.
        return mode >= TIER_4_MODE && mode <= TIER_1_MODE;
    }

    @Override
    protected boolean canActivateInRaceLimit(
            ManasSkillInstance instance,
            int mode
    ) {
        return true;
    }

    @Override
    public boolean canBeToggled(
            ManasSkillInstance instance,
            LivingEntity entity
    ) {
        // Not toggleable, so detection lasts only while the key is held.
        return false;
    }

    @Override
    public double getMagiculeCost(
            LivingEntity entity,
            ManasSkillInstance instance,
            int mode
    ) {
        // An unknown mode costs nothing.
        double baseCost = switch (mode) {
            case TIER_4_MODE -> TIER_4_COST;
            case TIER_3_MODE -> TIER_3_COST;
            case TIER_2_MODE -> TIER_2_COST;
            case TIER_1_MODE -> TIER_1_COST;
            default -> 0.0D;
        };

        if (instance.isMastered(entity)) {
            return baseCost * MASTERED_COST_MULTIPLIER;
        }

        return baseCost;
    }

    @Override
    public boolean onHeld(
            ManasSkillInstance instance,
            LivingEntity entity,
            int heldTicks,
            int mode
    ) {
        // An invalid mode tells the client to stop and returns false.
        if (mode < TIER_4_MODE || mode > TIER_1_MODE) {
            sendStopDetection(entity);
            return false;
        }

        // Energy is checked only on ticks divisible by 20, which is once a second at the standard
        // 20 ticks per second. If EnergyHelper reports the entity out of energy, the client is
        // told to stop.
        if (!entity.level().isClientSide()
                && heldTicks % 20 == 0
                && EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
            sendStopDetection(entity);
            return false;
        }

        // Sent on every server call to onHeld, which keeps the client inside its half-second
        // window.
        if (!entity.level().isClientSide()) {
            sendDetectionState(entity, mode);
        }

        // The heldTicks > 0 test skips tick 0, so the first point comes at tick 20, followed by
        // one point per 20 held ticks until the skill is mastered.
        if (!entity.level().isClientSide()
                && !instance.isMastered(entity)
                && heldTicks > 0
                && heldTicks % 20 == 0) {
            instance.addMasteryPoint(entity, 1.0D);
        }

        return true;
    }

    @Override
    public void onRelease(
            ManasSkillInstance instance,
            LivingEntity entity,
            int keyNumber,
            int heldTicks,
            int mode
    ) {
        // Stopping on release clears the client at once rather than after the half-second timeout.
        if (!entity.level().isClientSide()) {
            sendStopDetection(entity);
        }
    }

    @Override
    public void onSkillMastered(
            ManasSkillInstance instance,
            LivingEntity entity
    ) {
        super.onSkillMastered(instance, entity);

        if (entity.level().isClientSide()) {
            return;
        }

        // On mastery the server turns the toggle off and stops detection, so the player has to
        // start it again.
        if (instance.isToggled()) {
            instance.setToggled(false);
        }

        sendStopDetection(entity);
    }

    @Override
    public void onForgetSkill(
            ManasSkillInstance instance,
            LivingEntity entity
    ) {
        super.onForgetSkill(instance, entity);

        // The server untoggles and stops detection. On the client, the failed skill lookup in
        // getDetectionRadius also clears the state.
        if (!entity.level().isClientSide()) {
            instance.setToggled(false);
            sendStopDetection(entity);
        }
    }
}
