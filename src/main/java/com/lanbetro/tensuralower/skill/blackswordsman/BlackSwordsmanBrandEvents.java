/*
 * Server-side event handlers govern living entities that the brand handler flags as sacrificed.
 * They lock a sacrificed mob's target onto its owning player and raise the resistance bypass on
 * damage it deals. When the owner kills one, they pay the owner mastery and EP, and they remove
 * sacrifices by day, outside the Overworld or once the owner is gone. Persistent NBT flags on the
 * dying entity make the death effects and the reward once-only. The owner is looked up by UUID in
 * the server's player list each time, so most checks need that player online and in the same
 * level.
 */
package com.lanbetro.tensuralower.skill.blackswordsman;

import com.lanbetro.tensuralower.config.UniqueSkillBalanceConfig;
import com.lanbetro.tensuralower.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "tensura_lower")
public final class BlackSwordsmanBrandEvents {
    /**
     * Persistent-data flag set once the owner has been paid for this entity's death, so a repeated
     * death event grants nothing more.
     */
    private static final String REWARDED_DEATH_TAG = "TensuraLowerBlackSwordsmanSacrificeRewarded";
    /**
     * Flag that limits marker removal and the burnout effect to one play per entity, separate from
     * the reward flag so the effect still plays when no reward is due.
     */
    private static final String DEATH_BURNOUT_PLAYED_TAG = "TensuraLowerBlackSwordsmanSacrificeDeathBurnoutPlayed";
    /**
     * Stranded checks run on every 20th tick of the entity's life rather than every tick.
     */
    private static final int STRANDED_ENTITY_CHECK_INTERVAL_TICKS = 20;

    private BlackSwordsmanBrandEvents() {
    }

    @SubscribeEvent
    public static void onTargetChange(LivingChangeTargetEvent event) {
        // Only sacrificed mobs are touched; other entities change targets normally.
        if (!(event.getEntity() instanceof Mob sacrificed) || !BlackSwordsmanBrandHandler.isSacrificed(sacrificed)) {
            return;
        }

        UUID ownerUuid = BlackSwordsmanBrandHandler.getOwnerUuid(sacrificed);
        // With no owner UUID, or off a server level, the mob is left with no target at all rather
        // than its chosen one.
        if (ownerUuid == null || !(sacrificed.level() instanceof ServerLevel level)) {
            event.setNewAboutToBeSetTarget(null);
            return;
        }

        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(ownerUuid);
        // An owner who is offline, dead or in another level also clears the target.
        if (owner == null || !owner.isAlive() || owner.level() != sacrificed.level()) {
            event.setNewAboutToBeSetTarget(null);
            return;
        }

        // Writes only when the target differs, so a mob already aimed at the owner leaves the
        // event untouched.
        if (event.getNewAboutToBeSetTarget() != owner) {
            event.setNewAboutToBeSetTarget(owner);
        }
    }

    /**
     * Highest priority puts the raised bypass level on the source before lower-priority listeners
     * receive it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        DamageSource source = event.getSource();
        LivingEntity attacker = resolveResponsibleLivingAttacker(source);
        if (attacker == null || !BlackSwordsmanBrandHandler.isSacrificed(attacker)) {
            return;
        }

        // The bypass level comes from the attacker's sacrifice tier; zero or less means the source
        // is not modified.
        float requestedBypass = BlackSwordsmanBrandHandler.getTier(attacker).resistanceBypassLevel();
        if (requestedBypass <= 0.0F) {
            return;
        }

        // Math.max keeps any higher bypass already on the source, so this can raise the level but
        // never lower it; sources that are not TensuraDamageSource fail the cast and are skipped.
        try {
            TensuraDamageSource tensuraSource = (TensuraDamageSource) source;
            tensuraSource.tensura$setResistanceBypassLevel(Math.max(
                    requestedBypass,
                    tensuraSource.tensura$getResistanceBypassLevel()
            ));
        } catch (ClassCastException ignored) {
            // Non-Tensura damage sources are left unchanged.
        }
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity defeated = event.getEntity();
        if (defeated.level().isClientSide()) {
            return;
        }

        boolean sacrificed = BlackSwordsmanBrandHandler.isSacrificed(defeated);
        if (!sacrificed || !(defeated.level() instanceof ServerLevel level)) {
            return;
        }

        // Stage one plays effects for any sacrificed death, whoever the killer; stage two below
        // pays only the owner.
        CompoundTag defeatedData = defeated.getPersistentData();
        if (!defeatedData.getBoolean(DEATH_BURNOUT_PLAYED_TAG)) {
            defeatedData.putBoolean(DEATH_BURNOUT_PLAYED_TAG, true);
            BlackSwordsmanBrandMarkerHandler.removeAttachedMarkers(defeated);
            BlackSwordsmanBrandVfxHandler.playSacrificeBurnout(level, defeated);
        }

        if (defeatedData.getBoolean(REWARDED_DEATH_TAG)) {
            return;
        }

        UUID ownerUuid = BlackSwordsmanBrandHandler.getOwnerUuid(defeated);
        if (ownerUuid == null) {
            return;
        }

        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(ownerUuid);
        // The reward needs the owner online, still holding the skill, and resolved as the killer
        // through the causing entity, direct entity or projectile owner.
        if (owner == null || !hasBlackSwordsman(owner) || !wasKilledByOwner(event.getSource(), ownerUuid)) {
            return;
        }

        // The flag is set before anything is granted, so the mastery point counts once even when
        // the EP step below bails out.
        defeatedData.putBoolean(REWARDED_DEATH_TAG, true);

        SkillAPI.getSkillsFrom(owner)
                .getSkill(ModSkills.BLACK_SWORDSMAN.get())
                .ifPresent(instance -> instance.addMasteryPoint(owner, 1.0));

        double baseEp = BlackSwordsmanBrandHandler.getStoredBaseEp(defeated);
        // A missing, non-finite or non-positive stored base EP leaves the owner with only the
        // mastery point.
        if (!Double.isFinite(baseEp) || baseEp <= 0.0) {
            return;
        }

        // Example: base EP 1000 with a ratio of 0.1 gives 100 bonus EP, split as 50 aura and 50
        // magicule by grantSafeBonusEp.
        double bonusEp = baseEp * UniqueSkillBalanceConfig.BRAND_SACRIFICE_EP_REWARD_RATIO.get();
        IExistence ownerExistence = TensuraStorages.getExistenceFrom(owner);
        if (!grantSafeBonusEp(owner, ownerExistence, bonusEp)) {
            return;
        }
        // Storage is marked dirty only after a grant actually changed it.
        ownerExistence.markDirty();
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // Runs the skill's daytime cleanup on every server tick for each player holding the skill.
        SkillAPI.getSkillsFrom(player)
                .getSkill(ModSkills.BLACK_SWORDSMAN.get())
                .ifPresent(instance -> BlackSwordsmanBrandHandler.handleImmediateDayCleanup(instance, player));
    }

    @SubscribeEvent
    public static void onEntityTickPost(EntityTickEvent.Post event) {
        Entity entity = event.getEntity();
        if (entity.level().isClientSide()) {
            return;
        }

        // Brand markers are item displays ticked by their own handler and never reach the
        // sacrifice checks.
        if (entity instanceof Display.ItemDisplay marker && BlackSwordsmanBrandMarkerHandler.isBrandMarker(marker)) {
            BlackSwordsmanBrandMarkerHandler.tickMarker(marker);
            return;
        }

        if (!(entity instanceof LivingEntity sacrificed) || !BlackSwordsmanBrandHandler.isSacrificed(sacrificed)) {
            return;
        }

        // A dead or removed entity only loses its markers here; rewards are left to onLivingDeath.
        if (!sacrificed.isAlive() || sacrificed.isRemoved()) {
            BlackSwordsmanBrandMarkerHandler.removeAttachedMarkers(sacrificed);
            return;
        }

        // Example: ticks 20, 40 and 60 pass; ticks 0, 10 and 35 return early, the first because it
        // is below the interval.
        if (sacrificed.tickCount < STRANDED_ENTITY_CHECK_INTERVAL_TICKS
                || sacrificed.tickCount % STRANDED_ENTITY_CHECK_INTERVAL_TICKS != 0) {
            return;
        }
        if (!(sacrificed.level() instanceof ServerLevel level)) {
            return;
        }

        boolean outsideOverworld = !level.dimension().equals(Level.OVERWORLD);
        // Daylight only counts inside the Overworld, so the burnout effect plays only for a
        // natural-day discard; other discards are silent.
        boolean naturalDay = !outsideOverworld && level.isDay();
        if (outsideOverworld || naturalDay || !hasValidBrandOwner(sacrificed, level)) {
            BlackSwordsmanBrandMarkerHandler.removeAttachedMarkers(sacrificed);
            if (naturalDay) {
                BlackSwordsmanBrandVfxHandler.playSacrificeBurnout(level, sacrificed);
            }
            sacrificed.discard();
        }
    }

    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()
                || !(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof LivingEntity living)
                || !BlackSwordsmanBrandHandler.isSacrificed(living)) {
            return;
        }

        boolean outsideOverworld = !level.dimension().equals(Level.OVERWORLD);
        // Sacrifices loading into another dimension or into Overworld daytime are cancelled from
        // joining; owner validity is not checked here and waits for the periodic tick check.
        if (outsideOverworld || level.isDay()) {
            BlackSwordsmanBrandMarkerHandler.removeAttachedMarkers(living);
            if (!outsideOverworld) {
                BlackSwordsmanBrandVfxHandler.playSacrificeBurnout(level, living);
            }
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Players without the skill own no sacrifices to clean up.
        if (!(event.getEntity() instanceof ServerPlayer player) || !hasBlackSwordsman(player)) {
            return;
        }

        // Sacrifices are cleared before the skill's night state is reset.
        BlackSwordsmanBrandHandler.cleanupOwnedSacrifices(player);
        SkillAPI.getSkillsFrom(player)
                .getSkill(ModSkills.BLACK_SWORDSMAN.get())
                .ifPresent(BlackSwordsmanBrandHandler::resetNightState);
    }

    @SubscribeEvent
    public static void onChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Same cleanup as on logout, run whenever the owner changes dimension.
        if (!(event.getEntity() instanceof ServerPlayer player) || !hasBlackSwordsman(player)) {
            return;
        }

        BlackSwordsmanBrandHandler.cleanupOwnedSacrifices(player);
        SkillAPI.getSkillsFrom(player)
                .getSkill(ModSkills.BLACK_SWORDSMAN.get())
                .ifPresent(BlackSwordsmanBrandHandler::resetNightState);
    }

    private static boolean wasKilledByOwner(DamageSource source, UUID ownerUuid) {
        LivingEntity attacker = resolveResponsibleLivingAttacker(source);
        // Only a player whose UUID matches the stored owner counts; a mob killer never does.
        return attacker instanceof ServerPlayer && ownerUuid.equals(attacker.getUUID());
    }

    /**
     * Resolution order is causing entity, then a living direct entity, then a projectile's living
     * owner; e.g. a source with no causing entity whose direct entity is an arrow shot by a
     * skeleton resolves to the skeleton.
     */
    private static LivingEntity resolveResponsibleLivingAttacker(DamageSource source) {
        if (source == null) {
            return null;
        }

        Entity causingEntity = source.getEntity();
        if (causingEntity instanceof LivingEntity living) {
            return living;
        }

        Entity directEntity = source.getDirectEntity();
        if (directEntity instanceof LivingEntity directLiving) {
            return directLiving;
        }
        if (directEntity instanceof Projectile projectile && projectile.getOwner() instanceof LivingEntity owner) {
            return owner;
        }

        return null;
    }

    private static boolean hasBlackSwordsman(ServerPlayer player) {
        return SkillAPI.getSkillsFrom(player).getSkill(ModSkills.BLACK_SWORDSMAN.get()).isPresent();
    }

    private static boolean hasValidBrandOwner(LivingEntity sacrificed, ServerLevel level) {
        // Repeats the Overworld check so the method stands alone outside the tick handler.
        if (!level.dimension().equals(Level.OVERWORLD)) {
            return false;
        }

        UUID ownerUuid = BlackSwordsmanBrandHandler.getOwnerUuid(sacrificed);
        if (ownerUuid == null) {
            return false;
        }

        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(ownerUuid);
        return owner != null
                && owner.isAlive()
                && owner.level() == sacrificed.level()
                && hasBlackSwordsman(owner);
    }

    /**
     * Returns false with nothing changed when the bonus is not finite and positive or either
     * maximum attribute is missing; otherwise it adds half the bonus to each base maximum and each
     * current pool.
     */
    private static boolean grantSafeBonusEp(ServerPlayer player, IExistence existence, double bonusEp) {
        if (!Double.isFinite(bonusEp) || bonusEp <= 0.0) {
            return false;
        }

        AttributeInstance maximumAura = player.getAttribute(TensuraAttributes.MAX_AURA);
        AttributeInstance maximumMagicule = player.getAttribute(TensuraAttributes.MAX_MAGICULE);
        if (maximumAura == null || maximumMagicule == null) {
            return false;
        }

        double halfBonus = bonusEp / 2.0;
        if (!Double.isFinite(halfBonus) || halfBonus <= 0.0) {
            return false;
        }

        // Current values are read before capacity grows and sanitized, so NaN or negative stored
        // amounts count as zero.
        double currentAura = sanitize(existence.getAura());
        double currentMagicule = sanitize(existence.getMagicule());
        addToBaseCapacity(maximumAura, halfBonus);
        addToBaseCapacity(maximumMagicule, halfBonus);

        // getValue includes modifiers, so the cap is the effective maximum; e.g. aura 80 of max
        // 100 with a half bonus of 50 raises max to 150 and sets aura to min(150, 130) = 130.
        double newMaximumAura = sanitize(maximumAura.getValue());
        double newMaximumMagicule = sanitize(maximumMagicule.getValue());
        existence.setAura(Math.min(newMaximumAura, currentAura + halfBonus));
        existence.setMagicule(Math.min(newMaximumMagicule, currentMagicule + halfBonus));
        return true;
    }

    private static void addToBaseCapacity(AttributeInstance attribute, double increase) {
        double currentBase = sanitize(attribute.getBaseValue());
        double requestedBase = currentBase + increase;
        // If the sum overflows to infinity the base is left as it was.
        if (Double.isFinite(requestedBase)) {
            attribute.setBaseValue(requestedBase);
        }
    }

    private static double sanitize(double value) {
        // NaN, infinities, zero and negatives all map to 0.
        return Double.isFinite(value) && value > 0.0 ? value : 0.0;
    }
}
