/*
 * Enforces rules on server-side mobs marked as sovereign shadows. When a shadow joins a level its
 * owner is set as summoner and its EP drop is turned off, and this is repeated every 20 ticks
 * while the owner holds the SOVEREIGN skill and is within 32 blocks. The same owner tick discards
 * any nearby owned shadow that its stored record does not name as the current deployed entity, and
 * puts out daylight fire on zombie and skeleton shadows. Any marked shadow that dies drops no
 * items and no experience.
 */
package com.lanbetro.tensuralower.skill.sovereign;

import com.lanbetro.tensuralower.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "tensura_lower")
public final class SovereignShadowRulesHandler {
    private static final String SHADOW_MARKER_TAG = "TensuraLowerSovereignShadow";
    private static final String OWNER_UUID_TAG = "TensuraLowerSovereignOwner";
    /**
     * Search radius in blocks around the owner's hitbox; onPlayerTick neither checks nor maintains
     * shadows farther away.
     */
    private static final double SHADOW_MAINTENANCE_RANGE = 32.0D;
    /**
     * Rules are re-applied when the owner's tickCount is a multiple of this value, for example at
     * ticks 0, 20 and 40.
     */
    private static final int TENSURA_RULE_REFRESH_INTERVAL = 20;

    private SovereignShadowRulesHandler() {
    }

    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // Client copies are ignored, and a shadow without a readable owner UUID is also left
        // alone.
        if (event.getLevel().isClientSide()) return;
        if (!(event.getEntity() instanceof LivingEntity shadow)) return;
        if (!isShadow(shadow)) return;

        UUID ownerUuid = getOwnerUuid(shadow);
        if (ownerUuid == null) return;

        applyTensuraShadowRules(shadow, ownerUuid);
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer sovereign)) return;

        Optional<ManasSkillInstance> optionalSovereign = SkillAPI.getSkillsFrom(sovereign)
                .getSkill(ModSkills.SOVEREIGN.get());
        if (optionalSovereign.isEmpty()) return;

        ManasSkillInstance sovereignInstance = optionalSovereign.get();
        UUID ownerUuid = sovereign.getUUID();
        AABB searchArea = sovereign.getBoundingBox().inflate(SHADOW_MAINTENANCE_RANGE);

        // The filter keeps only marked shadows whose owner tag equals this player; a null owner
        // never matches, since equals is called on the player's UUID.
        List<LivingEntity> nearbyShadows = sovereign.serverLevel().getEntitiesOfClass(LivingEntity.class, searchArea,
                candidate -> isShadow(candidate) && ownerUuid.equals(getOwnerUuid(candidate)));

        for (LivingEntity shadow : nearbyShadows) {
            // Checked first, so a discarded entity gets no further rule updates.
            if (!isCurrentPhysicalShadow(sovereignInstance, shadow)) {
                // Not the entity currently recorded as deployed for its stored shadow; remove it.
                shadow.discard();
                continue;
            }

            suppressSunlightWeakness(shadow);

            if (sovereign.tickCount % TENSURA_RULE_REFRESH_INTERVAL == 0) {
                applyTensuraShadowRules(shadow, ownerUuid);
            }
        }
    }

    @SubscribeEvent
    public static void onLivingDrops(LivingDropsEvent event) {
        LivingEntity entity = event.getEntity();
        // Applies to any marked shadow, whoever owns it.
        if (!isShadow(entity)) return;

        event.getDrops().clear();
    }

    @SubscribeEvent
    public static void onLivingExperienceDrop(LivingExperienceDropEvent event) {
        LivingEntity entity = event.getEntity();
        if (!isShadow(entity)) return;

        event.setDroppedExperience(0);
    }

    private static void applyTensuraShadowRules(LivingEntity shadow, UUID ownerUuid) {
        IExistence existence = TensuraStorages.getExistenceFrom(shadow);
        // markDirty is called only when a value actually changed, so repeated refreshes on a
        // shadow that is already correct leave the storage untouched.
        boolean changed = false;

        if (!ownerUuid.equals(existence.getSummoner())) {
            existence.setSummoner(ownerUuid);
            changed = true;
        }

        if (!existence.isSkippingEPDrop()) {
            existence.setSkippingEPDrop(true);
            changed = true;
        }

        if (changed) {
            existence.markDirty();
        }
    }

    private static void suppressSunlightWeakness(LivingEntity shadow) {
        // Zombies and skeletons catch fire in daylight; put the fire out while they stand in open sunlight.
        boolean inheritedSunlightWeakness = shadow instanceof Zombie || shadow instanceof AbstractSkeleton;
        if (!inheritedSunlightWeakness) return;
        if (!shadow.level().isDay()) return;

        BlockPos position = shadow.blockPosition();
        // clearFire is reached only in daytime, under open sky, without rain and with fire ticks
        // left; while these conditions hold, fire from any source is put out.
        if (!shadow.level().canSeeSky(position)) return;
        if (shadow.level().isRainingAt(position)) return;
        if (shadow.getRemainingFireTicks() <= 0) return;

        shadow.clearFire();
    }

    private static boolean isCurrentPhysicalShadow(ManasSkillInstance sovereignInstance, LivingEntity physicalShadow) {
        String shadowKey = SovereignShadowStorage.findShadowKeyForEntity(sovereignInstance, physicalShadow);
        // Returns false when no record matches, or when the record is not deployed, is recovering,
        // lacks a UUID or holds one that cannot be read; a record naming a different UUID also
        // gives false, so another copy of the same shadow is discarded.
        if (shadowKey == null) return false;

        CompoundTag shadowRecord = SovereignShadowStorage.getStoredShadow(sovereignInstance, shadowKey);
        if (shadowRecord == null) return false;
        if (!shadowRecord.getBoolean("Deployed")) return false;
        if (shadowRecord.getBoolean("Recovering")) return false;
        if (!shadowRecord.contains("DeployedEntityUUID")) return false;

        try {
            UUID currentUuid = shadowRecord.getUUID("DeployedEntityUUID");
            return physicalShadow.getUUID().equals(currentUuid);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private static boolean isShadow(LivingEntity entity) {
        // A missing marker reads as false.
        return entity.getPersistentData().getBoolean(SHADOW_MARKER_TAG);
    }

    private static UUID getOwnerUuid(LivingEntity entity) {
        CompoundTag data = entity.getPersistentData();
        // Returns null for an absent tag or for a value that getUUID cannot read.
        if (!data.contains(OWNER_UUID_TAG)) return null;
        try {
            return data.getUUID(OWNER_UUID_TAG);
        } catch (RuntimeException ignored) {
            return null;
        }
    }
}
