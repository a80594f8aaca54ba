/*
 * Charges a Sovereign player's magicules once a second for their deployed shadows. On every 20th
 * tick of a server player with the skill, the handler adds up a cost for each stored record. Live
 * shadows owned by the player pay the full rate and exchange anchors pay a tenth. Recovering or
 * undeployed records and entities that can't be found in the player's level pay nothing, and an
 * active domain halves the total. If the player can't pay, their magicules drop to zero and the
 * army is forced to retreat; otherwise the cost is subtracted.
 */
package com.lanbetro.tensuralower.skill.sovereign;

import com.lanbetro.tensuralower.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "tensura_lower")
public final class SovereignShadowUpkeepHandler {

    /**
     * The interval is checked against the player's own tickCount, so different players pay on
     * different ticks.
     */
    private static final int UPKEEP_INTERVAL_TICKS = 20;

    /**
     * Per-second cost is shadowEP * (0.0005 + 0.003 * shadowEP / sovereignEP), so a shadow that is
     * strong compared with its owner costs more for each point of EP.
     */
    private static final double BASE_UPKEEP_RATE = 0.0005D;

    private static final double EP_RATIO_UPKEEP_RATE = 0.003D;

    public static final double NORMAL_DEPLOYED_MULTIPLIER = 1.0D;

    /**
     * Multiplied onto the normal cost, so an anchor pays 10% of what the same shadow would pay
     * when physically deployed.
     */
    public static final double EXCHANGE_ANCHOR_MULTIPLIER = 0.1D;

    private SovereignShadowUpkeepHandler() {
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        if (player.tickCount % UPKEEP_INTERVAL_TICKS != 0) {
            return;
        }

        Optional<ManasSkillInstance> optionalSovereign =
                SkillAPI.getSkillsFrom(player)
                        .getSkill(ModSkills.SOVEREIGN.get());

        if (optionalSovereign.isEmpty()) {
            return;
        }

        processUpkeep(optionalSovereign.get(), player);
    }

    private static void processUpkeep(
            ManasSkillInstance sovereignInstance,
            ServerPlayer player
    ) {
        IExistence existence = TensuraStorages.getExistenceFrom(player);

        double sovereignEp =
                SovereignEpHelper.getStableEp(player);

        double currentMagicules =
                Math.max(0.0D, existence.getMagicule());

        double totalUpkeep =
                getTotalUpkeepPerSecond(
                        sovereignInstance,
                        player,
                        sovereignEp
                );

        // With nothing chargeable deployed, magicules are left alone and nothing is marked dirty.
        if (totalUpkeep <= 0.0D) {
            return;
        }

        // Not enough magicules for this second's upkeep: drain to zero and force the army back.
        if (currentMagicules + 0.000001D < totalUpkeep) {
            // The 0.000001 slack in the check above counts a balance equal to the cost, up to
            // rounding, as enough to pay.
            existence.setMagicule(0.0D);
            existence.markDirty();

            SovereignArmyCommandHandler.forceRetreatForMagiculeDepletion(
                    sovereignInstance,
                    player
            );

            return;
        }

        // markDirty follows each setMagicule so the changed value is picked up by the storage.
        existence.setMagicule(
                Math.max(0.0D, currentMagicules - totalUpkeep)
        );

        existence.markDirty();
    }

    /**
     * Total upkeep per second of all deployed shadows. Exchange anchors cost
     * 10% of the normal upkeep.
     */
    public static double getTotalUpkeepPerSecond(
            ManasSkillInstance sovereignInstance,
            ServerPlayer player
    ) {
        // Public entry point that reads the player's EP itself; processUpkeep passes its own
        // reading instead, so the check and the drain use the same EP.
        double sovereignEp =
                SovereignEpHelper.getStableEp(player);

        return getTotalUpkeepPerSecond(
                sovereignInstance,
                player,
                sovereignEp
        );
    }

    /**
     * Returns exactly the same value as getTotalUpkeepPerSecond, including the anchor discount and
     * the domain halving.
     */
    public static double getTotalNormalUpkeepPerSecond(
            ManasSkillInstance sovereignInstance,
            ServerPlayer player
    ) {
        return getTotalUpkeepPerSecond(
                sovereignInstance,
                player
        );
    }

    private static double getTotalUpkeepPerSecond(
            ManasSkillInstance sovereignInstance,
            ServerPlayer player,
            double sovereignEp
    ) {
        double total = 0.0D;

        for (String shadowKey : SovereignShadowStorage.getStoredShadowKeys(sovereignInstance)) {
            CompoundTag shadow =
                    SovereignShadowStorage.getStoredShadow(
                            sovereignInstance,
                            shadowKey
                    );

            // Recovering shadows cost nothing even if still marked deployed.
            if (shadow == null
                    || shadow.getBoolean("Recovering")
                    || !shadow.getBoolean("Deployed")) {
                continue;
            }

            // A missing or negative OriginalEP reads as zero, which makes that shadow free.
            double originalEp =
                    Math.max(
                            0.0D,
                            shadow.getDouble("OriginalEP")
                    );

            // Exchange anchors have no physical entity to check.
            if (SovereignShadowStorage.isExchangeAnchor(shadow)) {
                total += calculateExchangeUpkeepPerSecond(
                        originalEp,
                        sovereignEp
                );

                continue;
            }

            UUID deployedUuid =
                    getUuidSafely(
                            shadow,
                            "DeployedEntityUUID"
                    );

            if (deployedUuid == null) {
                continue;
            }

            Entity physicalShadow =
                    player.serverLevel().getEntity(deployedUuid);

            // A shadow that isn't loaded in the player's current level, or that belongs to someone
            // else, is not charged this second.
            if (physicalShadow == null
                    || !SovereignShadowEntityHelper.isShadowOwnedBy(
                    physicalShadow,
                    player.getUUID()
            )) {
                continue;
            }

            total += calculateNormalUpkeepPerSecond(
                    originalEp,
                    sovereignEp
            );
        }

        // An active domain halves the upkeep.
        if (total > 0.0D) {
            if (SovereignsDomainHandler.isDomainActive(sovereignInstance, player)) {
                total *= 0.5D;
            }
        }

        return Math.max(0.0D, total);
    }

    /**
     * Example: a shadow EP of 1000 against a Sovereign EP of 10000 gives a ratio of 0.1 and a cost
     * of 1000 * (0.0005 + 0.0003) = 0.8 per second. A shadow EP of 20000 gives a ratio of 2 and a
     * cost of 130. A Sovereign EP of zero or less uses a ratio of 1, so 1000 costs 3.5.
     */
    public static double calculateNormalUpkeepPerSecond(
            double shadowOriginalEp,
            double sovereignCurrentEp
    ) {
        double shadowEp = Math.max(0.0D, shadowOriginalEp);

        if (shadowEp <= 0.0D) {
            return 0.0D;
        }

        double sovereignEp = Math.max(0.0D, sovereignCurrentEp);

        double epRatio =
                sovereignEp <= 0.0D
                        ? 1.0D
                        : shadowEp / sovereignEp;

        epRatio = Math.max(0.0D, epRatio);

        double normalCost =
                shadowEp * (
                        BASE_UPKEEP_RATE
                                + (EP_RATIO_UPKEEP_RATE * epRatio)
                );

        return Math.max(
                0.0D,
                normalCost * NORMAL_DEPLOYED_MULTIPLIER
        );
    }

    /**
     * Example: a normal cost of 0.8 becomes 0.08 per second for an anchor.
     */
    public static double calculateExchangeUpkeepPerSecond(
            double shadowOriginalEp,
            double sovereignCurrentEp
    ) {
        double normalUpkeep = calculateNormalUpkeepPerSecond(
                shadowOriginalEp,
                sovereignCurrentEp
        );

        return normalUpkeep * EXCHANGE_ANCHOR_MULTIPLIER;
    }

    /**
     * Unlike the null-tolerant copy used by the summon animation, this expects a non-null tag; its
     * only caller has already skipped null records.
     */
    private static UUID getUuidSafely(CompoundTag tag, String key) {
        if (!tag.contains(key)) {
            return null;
        }

        try {
            return tag.getUUID(key);
        } catch (RuntimeException ignored) {
            return null;
        }
    }
}
