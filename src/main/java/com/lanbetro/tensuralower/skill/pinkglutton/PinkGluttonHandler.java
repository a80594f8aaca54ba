/*
 * Runs the server side of the Pink Glutton skill. Key presses are routed by slot mode: 0 fires a
 * candy beam, 1 runs the selected absorption mechanic, and 2 starts a charge that releaseBall
 * turns into a projectile. tick keeps the reach modifier, captured-mob stomach, charge heartbeat,
 * candy ledger and regeneration in step each game tick. State is split between the player's
 * persistent NBT (stomach, issued-candy ledger, digest history) and the skill instance tag (mode,
 * charges, charge flags, cooldown timestamps). Charging needs press(mode 2) first, then repeated
 * charge calls, or tick cancels it. Ball projectiles sit in one static list that tickBalls
 * advances once per level.
 */
package com.lanbetro.tensuralower.skill.pinkglutton;

import com.lanbetro.tensuralower.config.PinkGluttonConfig;
import com.lanbetro.tensuralower.item.PinkCandyType;
import com.lanbetro.tensuralower.registry.ModItems;
import com.lanbetro.tensuralower.registry.ModSkills;
import com.lanbetro.tensuralower.registry.PinkGluttonSounds;
import com.lanbetro.tensuralower.skill.boost.BoostEnergyHelper;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.effect.template.TensuraMobEffectInstance;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.storage.ability.IAbility;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class PinkGluttonHandler {
    /**
     * Persistent-data key for the captured mob record; consume writes it, and digest, release and
     * clearDigestedCapture remove it.
     */
    public static final String STOMACH = "LowerPinkStomach";
    /**
     * Key, under the PlayerPersisted compound, of the set of entity type ids the player has
     * already digested.
     */
    public static final String HISTORY = "LowerPinkHistory";
    /**
     * Persistent-data key of the candy ledger: one record per issued candy token, pruned once its
     * Expires time passes.
     */
    public static final String ISSUED = "LowerPinkCandyIssued";
    /**
     * Key on a mob's persistent data holding one flag per player UUID that expelled it; consume
     * uses it to refuse re-absorbing that mob.
     */
    private static final String REABSORB = "LowerPinkExpelledBy";
    /**
     * Id of the transient interaction-range modifier that tick adds while the skill is active.
     */
    private static final ResourceLocation REACH = ResourceLocation.fromNamespaceAndPath("tensura_lower", "majin_reach");
    /**
     * Balls in flight from every player in every level; tickBalls skips entries whose level
     * differs, and reset empties it.
     */
    private static final List<Ball> BALLS = new ArrayList<>();

    private PinkGluttonHandler() {}

    /**
     * Returns null when the entity has not learned the skill, so callers must null-check.
     */
    public static ManasSkillInstance skill(LivingEntity user) {
        return SkillAPI.getSkillsFrom(user).getSkill(ModSkills.PINK_GLUTTON.get()).orElse(null);
    }

    /**
     * Needs the global config switch, the learned skill and mastery not below zero; any one
     * failing makes the whole handler treat the player as inactive.
     */
    public static boolean enabled(LivingEntity user) {
        ManasSkillInstance instance = skill(user);
        return PinkGluttonConfig.ENABLED.get() && instance != null && instance.getMastery() >= 0;
    }

    /**
     * Reads overworld game time so stored deadlines compare the same way whichever dimension the
     * player is in.
     */
    public static long now(ServerPlayer player) {
        return player.server.overworld().getGameTime();
    }

    /**
     * getCompound hands back a new empty tag when the key is absent, so both levels are put back
     * to attach them; writes to the returned tag then persist.
     */
    public static CompoundTag history(ServerPlayer player) {
        CompoundTag persisted = player.getPersistentData().getCompound("PlayerPersisted");
        player.getPersistentData().put("PlayerPersisted", persisted);
        CompoundTag history = persisted.getCompound(HISTORY);
        persisted.put(HISTORY, history);
        return history;
    }

    /**
     * NBT type 10 is a compound; a stomach counts only with a saved entity that has an id and a
     * recorded entity type, so partial records read as empty.
     */
    public static boolean hasStomach(ServerPlayer player) {
        CompoundTag stomach = player.getPersistentData().getCompound(STOMACH);
        return stomach.contains("Entity", 10) && !stomach.getCompound("Entity").getString("id").isEmpty()
            && !stomach.getString("Type").isEmpty();
    }

    /**
     * Runs once per skill instance: it sets one zeroed cooldown entry for each of modes 0, 1 and 2
     * and clears any stale charging flag.
     */
    public static void ensureCooldowns(ManasSkillInstance skill) {
        if (skill.getOrCreateTag().getBoolean("PinkModesV2")) return;
        skill.setCoolDownList(new ArrayList<>(List.of(0, 0, 0)));
        skill.getOrCreateTag().putBoolean("PinkModesV2", true);
        skill.getOrCreateTag().putBoolean("PinkCharging", false);
        skill.markDirty();
    }

    /** 0 = Consume, 1 = Digest, 2 = Release. A stored Digest choice is treated as Consume below 1000 mastery. */
    public static int absorptionMode(ManasSkillInstance skill) {
        if (skill == null) return 0;
        // floorMod keeps any stored value in 0..2, so -1 reads as Release and 4 as Digest.
        int selected = Math.floorMod(skill.getOrCreateTag().getInt("PinkAbsorptionMode"), 3);
        return selected == 1 && skill.getMastery() < 1000 ? 0 : selected;
    }

    /** Remaps ability slot modes from the older slot layout, once per skill instance. */
    private static void migrateSlots(ManasSkillInstance skill, ServerPlayer player) {
        // Slots are remapped only when the older PinkCooldowns flag is present, but the V2 flag is
        // set either way so this runs a single time.
        if (skill.getOrCreateTag().getBoolean("PinkSlotsV2")) return;
        if (skill.getOrCreateTag().getBoolean("PinkCooldowns")) {
            IAbility abilities = TensuraStorages.getAbilityFrom(player);
            for (int preset = 0; preset < abilities.getPresets().size(); preset++) {
                for (AbilitySlot slot : abilities.getAbilitySlots(preset)) {
                    if (slot.getSkill() != ModSkills.PINK_GLUTTON.get()) continue;
                    int mode = slot.getMode();
                    // Old mode 2 becomes mode 1, and old mode 3 becomes the ball slot (2) only if
                    // mastered, otherwise mode 1.
                    if (mode == 2) slot.setMode(1);
                    else if (mode == 3) slot.setMode(skill.isMastered(player) ? 2 : 1);
                }
            }
            abilities.markDirty();
        }
        skill.getOrCreateTag().putBoolean("PinkSlotsV2", true);
        skill.markDirty();
    }

    public static void chat(ServerPlayer player, String key, Object... args) {
        // Sends a translatable line to the chat log.
        player.sendSystemMessage(Component.translatable("tensura_lower.pink." + key, args));
    }

    public static void message(ServerPlayer player, String key, Object... args) {
        // The true flag shows the text on the action bar instead of in chat.
        player.displayClientMessage(Component.translatable("tensura_lower.pink." + key, args), true);
    }

    public static void tick(ServerPlayer player) {
        ManasSkillInstance skill = skill(player);
        boolean active = enabled(player);
        // Runs before the enabled check so old slot layouts are fixed even while the skill is
        // switched off.
        if (skill != null) migrateSlots(skill, player);

        AttributeInstance reach = player.getAttribute(Attributes.ENTITY_INTERACTION_RANGE);
        if (reach != null) {
            if (active) {
                var old = reach.getModifier(REACH);
                double wanted = PinkGluttonConfig.REACH_BONUS.get();
                // The modifier is replaced only when missing or its amount changed, so it is not
                // re-added every tick; a value of 0 or less just removes it.
                if (old == null || Double.compare(old.amount(), wanted) != 0) {
                    reach.removeModifier(REACH);
                    // ADD_MULTIPLIED_TOTAL scales the final range, so a bonus of 0.5 turns 3
                    // blocks into 4.5.
                    if (wanted > 0) reach.addTransientModifier(new AttributeModifier(REACH, wanted, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
                }
            }
            if (!active) reach.removeModifier(REACH);
        }

        // A stomach tag that is incomplete or already flagged Digested is cleared first, so the
        // next check only sees a live capture.
        if (player.getPersistentData().contains(STOMACH)
            && (!hasStomach(player) || player.getPersistentData().getCompound(STOMACH).getBoolean("Digested")))
            clearDigestedCapture(player, skill);
        if (hasStomach(player)) {
            CompoundTag stomach = player.getPersistentData().getCompound(STOMACH);
            // Releases the mob when the skill turns off, the player dies, the capture time runs
            // out, the player is in another dimension from the capture, or a release is already
            // pending; otherwise the borrowed stats are refreshed this tick.
            if (PinkGluttonRules.shouldRelease(active, player.isAlive(), now(player) >= stomach.getLong("Until"),
                stomach.getString("Dimension").equals(player.level().dimension().location().toString()),
                stomach.getBoolean("Releasing"))) releaseMob(player);
            else PinkAbsorptionStats.apply(player, stomach, skill.isMastered(player));
        } else if (player.tickCount % 20 == 0) {
            PinkGluttonSkills.clearBorrowed(player);
            PinkAbsorptionStats.clear(player);
        }
        // charge refreshes the heartbeat each call; if more than 8 game ticks pass without one, or
        // the player becomes inactive or dies, the charge is dropped.
        if (skill != null && skill.getOrCreateTag().getBoolean("PinkCharging")
            && (!active || !player.isAlive() || now(player) - skill.getOrCreateTag().getLong("PinkChargeHeartbeat") > 8))
            cancelCharge(skill, player);
        // Once a second, expired ledger entries are removed; the keys are copied first because
        // entries are removed while looping.
        if (player.tickCount % 20 == 0) {
            CompoundTag ledger = player.getPersistentData().getCompound(ISSUED);
            for (String key : List.copyOf(ledger.getAllKeys()))
                if (now(player) >= ledger.getCompound(key).getLong("Expires")) ledger.remove(key);
            player.getPersistentData().put(ISSUED, ledger);
        }
        if (!active) {
            stopReconstruction(player);
            return;
        }
        ensureCooldowns(skill);
        // The regeneration toggle is turned off when magicule reaches zero; otherwise the 40-tick
        // effect is renewed every 20 ticks so it never lapses.
        if (skill.isToggled()) {
            if (TensuraStorages.getExistenceFrom(player).getMagicule() <= 0) disableReconstruction(player);
            else if (player.tickCount % 20 == 0) reconstruction(skill, player, true);
        }
        else stopReconstruction(player);
    }

    public static void press(ManasSkillInstance skill, ServerPlayer player, int mode) {
        if (!enabled(player)) return;
        ensureCooldowns(skill);
        // Pressing any slot other than the ball slot abandons a charge in progress.
        if (mode != 2 && skill.getOrCreateTag().getBoolean("PinkCharging")) cancelCharge(skill, player);
        if (mode == 1) { // Absorption slot: tap the selected mechanic; crouch-press changes mechanic.
            if (player.isShiftKeyDown()) {
                int selected = PinkGluttonRules.nextAbsorption(absorptionMode(skill), skill.isMastered(player));
                skill.getOrCreateTag().putInt("PinkAbsorptionMode", selected);
                // Switching mechanic clears a pending digest confirmation, so a later Digest press
                // asks again.
                if (hasStomach(player)) player.getPersistentData().getCompound(STOMACH).remove("ConfirmUntil");
                skill.markDirty(); SkillAPI.getSkillsFrom(player).markDirty();
                message(player, switch (selected) { case 1 -> "selected_digest"; case 2 -> "selected_release"; default -> "selected_consume"; });
                return;
            }
            switch (absorptionMode(skill)) {
                case 1 -> {
                    if (!skill.isMastered(player)) return;
                    if (now(player) < skill.getOrCreateTag().getLong("PinkDigestUntil")) {
                        // Remaining ticks are rounded up to whole seconds, e.g. 21 ticks left
                        // gives (21 + 19) / 20 = 2.
                        message(player, "cooldown", (skill.getOrCreateTag().getLong("PinkDigestUntil") - now(player) + 19) / 20);
                        return;
                    }
                    digest(skill, player);
                }
                case 2 -> { if (hasStomach(player)) releaseMob(player); else message(player, "stomach_empty"); }
                default -> {
                    // Consume uses cooldown entry 1; Digest uses its own PinkDigestUntil timestamp
                    // instead.
                    if (skill.onCoolDown(1)) { message(player, "cooldown", skill.getCoolDown(1)); return; }
                    consume(skill, player);
                }
            }
        } else if (mode == 2) {
            // Starting a charge resets the full-charge flag and stamps the start and heartbeat
            // times; the charge(…, 0) call sends the first charge visual at once.
            if (!skill.isMastered(player) || skill.onCoolDown(mode)) return;
            skill.getOrCreateTag().putBoolean("PinkFullCharge", false);
            skill.getOrCreateTag().putBoolean("PinkCharging", true);
            skill.getOrCreateTag().putLong("PinkChargeHeartbeat", now(player));
            skill.getOrCreateTag().putLong("PinkChargeStarted", now(player));
            charge(skill, player, 0);
        } else if (mode == 0) candyBeam(skill, player);
    }

    public static double ep(LivingEntity entity) {
        // NaN, infinite or negative max EP is read as 0, so the ratio checks never compare against
        // those values.
        double value = EnergyHelper.getMaxEP(entity);
        return Double.isFinite(value) ? Math.max(0, value) : 0;
    }

    public static boolean permittedMob(ServerPlayer player, LivingEntity entity) {
        // Only free, unowned mobs qualify: not dead, removed, invulnerable, riding or ridden,
        // leashed, allied, tamed, summoned or owned by anyone.
        if (!(entity instanceof Mob mob) || !mob.isAlive() || mob.isRemoved() || mob.isInvulnerable()
            || mob.isPassenger() || mob.isVehicle() || mob.isLeashed() || player.isAlliedTo(mob)) return false;
        if (mob instanceof TamableAnimal pet && pet.isTame()) return false;
        IExistence existence = TensuraStorages.getExistenceFrom(mob);
        if (existence.getSummoner() != null || existence.getPermanentOwner() != null || existence.getTemporaryOwner() != null) return false;
        // Any persistent-data key containing shadow, clone or sacrific, in any letter case, also
        // blocks the mob.
        for (String key : mob.getPersistentData().getAllKeys()) {
            String lower = key.toLowerCase(Locale.ROOT);
            if (lower.contains("shadow") || lower.contains("clone") || lower.contains("sacrific")) return false;
        }
        return true;
    }

    /**
     * Casts a ray from the eye along the look vector, cut short at the first solid block, and
     * returns the living entity whose slightly inflated box the ray enters nearest the eye, or
     * null.
     */
    private static LivingEntity target(ServerPlayer player, double range) {
        Vec3 start = player.getEyePosition();
        Vec3 end = start.add(player.getLookAngle().scale(range));
        BlockHitResult wall = player.level().clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (wall.getType() != HitResult.Type.MISS) end = wall.getLocation();
        Vec3 finish = end;
        // The broad search box around the ray is padded by 1 block; the 0.2 box padding below is
        // what decides an actual hit.
        return player.level().getEntitiesOfClass(LivingEntity.class, new AABB(start, end).inflate(1),
                entity -> entity != player && entity.isAlive() && !entity.isSpectator() && entity.isPickable())
            .stream().filter(entity -> entity.getBoundingBox().inflate(0.2).clip(start, finish).isPresent())
            .min(Comparator.comparingDouble(entity -> start.distanceToSqr(
                entity.getBoundingBox().inflate(0.2).clip(start, finish).orElse(finish)))).orElse(null);
    }

    private static boolean pay(ServerPlayer player, double cost) {
        // Tries to spend a fixed energy amount; on failure the player sees the no_mp message and
        // false is returned.
        if (BoostEnergyHelper.tryPayFixed(player, cost)) return true;
        message(player, "no_mp"); return false;
    }

    private static void candyBeam(ManasSkillInstance skill, ServerPlayer player) {
        CompoundTag tag = skill.getOrCreateTag();
        int maximum = skill.isMastered(player) ? PinkGluttonConfig.CANDY_MASTER_CHARGES.get() : PinkGluttonConfig.CANDY_CHARGES.get();
        // While cooldown 0 is not running, every press refills the charges, so a burst is the
        // configured charge count per cooldown; e.g. with 3 charges, the first shot starts the
        // cooldown and leaves 2, the fourth press before it ends only shows the cooldown.
        if (!skill.onCoolDown(0)) tag.putInt("PinkCandyCharges", maximum);
        if (tag.getInt("PinkCandyCharges") <= 0) { message(player, "cooldown", skill.getCoolDown(0)); return; }
        // A beam fired before PinkNextBeam is ignored without a message or cost.
        if (now(player) < tag.getLong("PinkNextBeam")) return;
        LivingEntity target = target(player, PinkGluttonConfig.CANDY_RANGE.get());
        if (target == null || target.isInvulnerable() || player.isAlliedTo(target)
            || (target instanceof ServerPlayer other && !player.canHarmPlayer(other))) {
            message(player, "no_target"); return;
        }
        if (!pay(player, PinkGluttonConfig.CANDY_COST.get())) return;
        // Only the first shot of a burst starts the cooldown, so later shots in the burst do not
        // extend it.
        if (!skill.onCoolDown(0)) skill.setCoolDown(PinkGluttonConfig.CANDY_COOLDOWN.get(), 0);
        tag.putInt("PinkCandyCharges", tag.getInt("PinkCandyCharges") - 1);
        tag.putLong("PinkNextBeam", now(player) + PinkGluttonConfig.CANDY_SHOT_INTERVAL.get());
        double yaw = Math.toRadians(player.getYRot());
        // The beam starts 0.38 to the side perpendicular to the facing, 0.28 below the eye and
        // 0.35 forward along the look.
        Vec3 beamStart = player.getEyePosition().add(-Math.cos(yaw) * 0.38, -0.28, -Math.sin(yaw) * 0.38)
            .add(player.getLookAngle().scale(0.35));
        PinkGluttonVisuals.send(player, "beam", beamStart, target.getBoundingBox().getCenter(), 0.14, 16, target.getId());
        PinkGluttonSounds.play(player.serverLevel(), beamStart, PinkGluttonSounds.CANDY_SHOT, 1);
        PinkGluttonSounds.play(player.serverLevel(), target.getBoundingBox().getCenter(), PinkGluttonSounds.CANDY_IMPACT, 1);

        // Targets that are not free mobs, or whose EP is at least the player's EP times the ratio,
        // are hurt and restrained instead of converted; e.g. player EP 1000 with ratio 0.5 means
        // targets at 500 EP or more take damage.
        if (!permittedMob(player, target) || ep(target) >= ep(player) * PinkGluttonConfig.CANDY_EP_RATIO.get()) {
            target.hurt(magicSource(skill, player, 0), (skill.isMastered(player)
                ? PinkGluttonConfig.CANDY_MASTER_DAMAGE : PinkGluttonConfig.CANDY_DAMAGE).get().floatValue());
            if (target.isAlive()) {
                PinkCandyRestraint.apply(target);
                PinkGluttonVisuals.send(target, "restraint", target.getBoundingBox().getCenter(), Vec3.ZERO,
                    Math.max(0.6, target.getBbWidth()), PinkGluttonConfig.CANDY_RESTRAINT.get(), -1);
            }
        } else {
            // Builds the candy record; the same record goes on the item and, after a successful
            // conversion, a copy keyed by token goes into the ledger that consumeCandy checks.
            ItemStack candy = new ItemStack(ModItems.PINK_CANDY.get());
            UUID token = UUID.randomUUID();
            CompoundTag record = new CompoundTag();
            record.putUUID("Owner", player.getUUID()); record.putUUID("Token", token);
            record.putString("OwnerName", player.getName().getString());
            // CANDY_LIFETIME is in seconds, hence the factor of 20 ticks.
            record.putLong("Expires", now(player) + PinkGluttonConfig.CANDY_LIFETIME.get() * 20L);
            PinkCandyType flavor = PinkCandyType.byIndex(player.getRandom().nextInt(PinkCandyType.values().length));
            record.putInt("Flavor", flavor.ordinal());
            record.putDouble("HP", PinkGluttonRules.rolledReward(target.getMaxHealth(),
                PinkGluttonConfig.CANDY_HP_MIN.get(), PinkGluttonConfig.CANDY_HP_MAX.get(),
                player.getRandom().nextDouble(), true));
            record.putDouble("MP", PinkGluttonRules.rolledReward(EnergyHelper.getMaxMagicule(target),
                PinkGluttonConfig.CANDY_MP_MIN.get(), PinkGluttonConfig.CANDY_MP_MAX.get(),
                player.getRandom().nextDouble(), false));
            record.putDouble("AP", PinkGluttonRules.rolledReward(EnergyHelper.getMaxAura(target),
                PinkGluttonConfig.CANDY_AP_MIN.get(), PinkGluttonConfig.CANDY_AP_MAX.get(),
                player.getRandom().nextDouble(), false));
            record.putDouble("EP", PinkGluttonRules.rolledReward(ep(target),
                (skill.isMastered(player) ? PinkGluttonConfig.CANDY_MASTER_EP_MIN : PinkGluttonConfig.CANDY_EP_MIN).get(),
                (skill.isMastered(player) ? PinkGluttonConfig.CANDY_MASTER_EP_MAX : PinkGluttonConfig.CANDY_EP_MAX).get(),
                player.getRandom().nextDouble(), false));
            // Model data is the flavor index plus one, so the client can show one model per
            // flavor.
            candy.set(DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(flavor.ordinal() + 1));
            var eligible = PinkGluttonSkills.eligibleSkills(target);
            // Picks one of the target's eligible skills only when the chance roll succeeds;
            // otherwise the record has no Skill.
            if (!eligible.isEmpty() && player.getRandom().nextFloat() < (skill.isMastered(player)
                ? PinkGluttonConfig.CANDY_MASTER_SKILL_CHANCE : PinkGluttonConfig.CANDY_SKILL_CHANCE).get())
                record.putString("Skill", eligible.get(player.getRandom().nextInt(eligible.size())).getSkillId().toString());
            record.putInt("RecoveryMultiplier", PinkGluttonSkills.owns(player, record.getString("Skill"))
                ? PinkGluttonConfig.CANDY_DUPLICATE_MULTIPLIER.get() : 1);
            candy.set(DataComponents.CUSTOM_DATA, CustomData.of(record));
            ItemEntity drop = new ItemEntity(player.serverLevel(), target.getX(), target.getY() + 0.5, target.getZ(), candy);
            // Setting the target UUID limits pickup of the dropped candy to this player.
            drop.setTarget(player.getUUID());
            drop.setDefaultPickUpDelay();
            // The ledger entry is written and the target removed only when the drop spawned and
            // the kill-credit conversion succeeded; if the conversion is resisted the candy is
            // removed again.
            if (player.serverLevel().addFreshEntity(drop)) {
                if (PinkCandyKillCredit.convert(target, player, magicSource(skill, player, 0))) {
                    CompoundTag issued = player.getPersistentData().getCompound(ISSUED);
                    issued.put(token.toString(), record.copy());
                    player.getPersistentData().put(ISSUED, issued);
                    PinkGluttonVisuals.send(target, "burst", target.getBoundingBox().getCenter(), Vec3.ZERO, 1, 14, -1);
                    target.discard();
                    message(player, "candy_created");
                } else {
                    drop.discard();
                    message(player, "conversion_resisted");
                }
            }
        }
        // Mastery is granted for every shot that was paid for, whichever branch ran.
        skill.addMasteryPoint(player, PinkGluttonConfig.CANDY_MASTERY.get());
        skill.markDirty();
    }

    public static boolean consumeCandy(ServerPlayer player, ItemStack candy) {
        if (!enabled(player)) { message(player, "candy_requires_skill"); return false; }
        CompoundTag data = candy.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // The item's Owner must match the eater, and its Token must still be in this player's
        // ledger; the ledger copy, not the item data, supplies the rewards.
        if (!data.hasUUID("Owner") || !data.hasUUID("Token") || !data.getUUID("Owner").equals(player.getUUID())) {
            message(player, "candy_owner"); return false;
        }
        CompoundTag issued = player.getPersistentData().getCompound(ISSUED);
        String token = data.getUUID("Token").toString();
        if (!issued.contains(token) || now(player) >= issued.getCompound(token).getLong("Expires")) {
            // An unknown or expired token uses up one candy from the stack with no reward.
            message(player, "candy_expired"); candy.shrink(1); return false;
        }
        CompoundTag record = issued.getCompound(token);
        // The token is removed before rewards are granted, so a copied item with the same token
        // cannot be eaten twice.
        issued.remove(token); player.getPersistentData().put(ISSUED, issued);
        String id = record.getString("Skill");
        // A skill the player already owns is not granted again; instead the HP, MP and AP recovery
        // is multiplied by the duplicate multiplier.
        boolean duplicate = !id.isEmpty() && PinkGluttonSkills.owns(player, id);
        boolean learned = !id.isEmpty() && !duplicate && PinkGluttonSkills.grant(player, id);
        double multiplier = duplicate ? PinkGluttonConfig.CANDY_DUPLICATE_MULTIPLIER.get() : 1D;
        double epReward = record.getDouble("EP");
        // EP raises the base maximum magicule and aura through the same split digest uses.
        if (Double.isFinite(epReward) && epReward > 0) {
            double[] energy = PinkGluttonRules.digestEnergy(EnergyHelper.getBaseMaxMagicule(player),
                EnergyHelper.getBaseMaxAura(player), epReward);
            EnergyHelper.setMaxMagicule(player, energy[0]);
            EnergyHelper.setMaxAura(player, energy[1]);
        }
        // Records without HP or MP fall back to 5% of the player's maximum; a missing AP reads as
        // 0.
        double hp = record.contains("HP") ? record.getDouble("HP") : player.getMaxHealth() * 0.05;
        double mp = record.contains("MP") ? record.getDouble("MP") : EnergyHelper.getMaxMagicule(player) * 0.05;
        double ap = record.getDouble("AP");
        player.heal((float) (hp * multiplier));
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        // Restored magicule and aura are capped at the current maximums.
        existence.setMagicule(Math.min(EnergyHelper.getMaxMagicule(player), existence.getMagicule() + mp * multiplier));
        existence.setAura(Math.min(EnergyHelper.getMaxAura(player), existence.getAura() + ap * multiplier));
        existence.markDirty(); candy.shrink(1);
        if (epReward > 0) chat(player, "candy_ep_gained", Math.round(epReward));
        if (learned) message(player, "learned", PinkGluttonSkills.resolve(id).getName());
        else message(player, duplicate ? "candy_duplicate" : "candy_eaten", (int) multiplier);
        return true;
    }

    /**
     * All checks come before pay, so a refused target costs nothing.
     */
    private static void consume(ManasSkillInstance skill, ServerPlayer player) {
        if (hasStomach(player)) { message(player, "stomach_full"); return; }
        LivingEntity target = target(player, PinkGluttonConfig.CONSUME_RANGE.get());
        if (target == null || !permittedMob(player, target)) { message(player, "cannot_absorb"); return; }
        // A mob this player expelled earlier is refused, as is one failing the EP comparison
        // against the player's EP times the consume ratio.
        if (!PinkGluttonRules.mayAbsorb(target.getPersistentData().getCompound(REABSORB).getBoolean(player.getUUID().toString()),
            ep(player) * PinkGluttonConfig.CONSUME_EP_RATIO.get(), ep(target))) {
            message(player, "cannot_absorb"); return;
        }
        // The target must first be weakened to the configured health share; the message shows that
        // ratio as a percentage, e.g. 0.3 shows 30.
        if (!PinkGluttonRules.weakenedForConsume(ep(target), target.getHealth(), target.getMaxHealth(),
            PinkGluttonConfig.CONSUME_WEAKEN_EP.get(), PinkGluttonConfig.CONSUME_HEALTH_RATIO.get())) {
            message(player, "weaken_target", Math.round(PinkGluttonConfig.CONSUME_HEALTH_RATIO.get() * 100)); return;
        }
        CompoundTag snapshot = new CompoundTag();
        // The full entity save is what releaseMob later reloads; if saving fails nothing is
        // captured.
        if (!target.save(snapshot)) { message(player, "cannot_absorb"); return; }
        if (!pay(player, PinkGluttonConfig.CONSUME_COST.get())) return;
        int ticks = PinkGluttonRules.absorptionTicks(ep(player), ep(target),
            PinkGluttonConfig.CONSUME_MIN_DURATION.get(), PinkGluttonConfig.CONSUME_MAX_DURATION.get());
        CompoundTag stomach = new CompoundTag();
        stomach.put("Entity", snapshot); stomach.put("Skills", PinkGluttonSkills.snapshot(target));
        stomach.putString("Type", BuiltInRegistries.ENTITY_TYPE.getKey(target.getType()).toString());
        stomach.putString("Name", target.getName().getString());
        stomach.putString("Dimension", player.level().dimension().location().toString());
        // Stored EP is the smaller of the target's max EP and its base max EP, never below 0;
        // digest rewards are a fraction of this.
        stomach.putDouble("EP", Math.min(ep(target), Math.max(0, EnergyHelper.getBaseMaxEP(target))));
        stomach.putLong("Until", now(player) + ticks);
        CompoundTag originals = new CompoundTag();
        // Records every skill the player knew at capture time as OriginalSkills.
        for (ManasSkillInstance owned : SkillAPI.getSkillsFrom(player).getLearnedSkills())
            originals.putBoolean(owned.getSkillId().toString(), true);
        stomach.put("OriginalSkills", originals);
        PinkAbsorptionStats.capture(stomach, target);
        player.getPersistentData().put(STOMACH, stomach);
        PinkGluttonVisuals.send(player, "absorb", player.getBoundingBox().getCenter(), target.getBoundingBox().getCenter(), 0.5, 18, -1);
        PinkGluttonSounds.play(player.serverLevel(), player.position(), PinkGluttonSounds.CONSUME, 1);
        // The target is removed only after the stomach record is in persistent data, so the mob
        // exists either in the world or in the record.
        target.discard();
        // Borrowed skills last the capture time rounded up to seconds, e.g. 45 ticks gives 3
        // seconds.
        List<Component> added = PinkGluttonSkills.borrow(player, stomach.getList("Skills", 10), (ticks + 19) / 20);
        PinkAbsorptionStats.apply(player, stomach, skill.isMastered(player));
        chat(player, "borrowed_header", stomach.getString("Name"), (ticks + 19) / 20);
        if (added.isEmpty()) chat(player, "borrowed_none");
        for (Component name : added) player.sendSystemMessage(Component.literal("  + ").withStyle(ChatFormatting.LIGHT_PURPLE).append(name));
        chat(player, "borrowed_stats", Math.round((skill.isMastered(player)
            ? PinkGluttonConfig.CONSUME_MASTER_STAT_SHARE : PinkGluttonConfig.CONSUME_STAT_SHARE).get() * 100));
        skill.setCoolDown(PinkGluttonConfig.CONSUME_COOLDOWN.get(), 1);
        skill.addMasteryPoint(player, PinkGluttonConfig.CONSUME_MASTERY.get());
        skill.markDirty();
        message(player, "absorbed", stomach.getString("Name"), (ticks + 19) / 20);
    }

    public static void releaseMob(ServerPlayer player) {
        // A stale or already-digested stomach is cleared instead of released.
        if (player.getPersistentData().contains(STOMACH)
            && (!hasStomach(player) || player.getPersistentData().getCompound(STOMACH).getBoolean("Digested"))) {
            clearDigestedCapture(player, skill(player));
            return;
        }
        PinkGluttonSkills.clearBorrowed(player);
        PinkAbsorptionStats.clear(player);
        if (!hasStomach(player)) return;
        CompoundTag stomach = player.getPersistentData().getCompound(STOMACH);
        CompoundTag snapshot = stomach.getCompound("Entity").copy();
        // Releasing is set before any world work, so if placement fails tick keeps calling this
        // method on later ticks.
        stomach.putBoolean("Releasing", true);
        // If an entity with the saved UUID still exists in any level, it is flagged as expelled
        // and the record is dropped without spawning a second copy.
        if (snapshot.hasUUID("UUID")) {
            for (ServerLevel level : player.server.getAllLevels()) {
                Entity existing = level.getEntity(snapshot.getUUID("UUID"));
                if (existing != null && !existing.isRemoved()) {
                    markExpelled(existing, player);
                    player.getPersistentData().remove(STOMACH);
                    return;
                }
            }
        }
        Entity released = EntityType.loadEntityRecursive(snapshot, player.serverLevel(), entity -> entity);
        if (released == null) { message(player, "release_retry"); return; }
        Vec3 place = null;
        // Tries 16 spots at 45° steps, 1 block up: integer i / 8 gives radius 2 for i 0 to 7 and
        // radius 3 for i 8 to 15; the first collision-free spot wins.
        for (int i = 0; i < 16; i++) {
            double angle = i * Math.PI / 4.0;
            Vec3 candidate = player.position().add(Math.cos(angle) * (2 + i / 8), 1.0, Math.sin(angle) * (2 + i / 8));
            released.moveTo(candidate.x, candidate.y, candidate.z, player.getYRot(), 0);
            if (player.level().noCollision(released)) { place = candidate; break; }
        }
        // With no free spot the stomach is kept and the retry message is shown at most every 40
        // ticks.
        if (place == null) { if (player.tickCount % 40 == 0) message(player, "release_retry"); return; }
        released.moveTo(place.x, place.y, place.z, player.getYRot(), 0);
        released.setDeltaMovement(Vec3.ZERO);
        // The mob is flagged before spawning so this player cannot re-absorb it.
        markExpelled(released, player);
        if (!player.serverLevel().addFreshEntity(released)) { message(player, "release_retry"); return; }
        player.getPersistentData().remove(STOMACH);
        PinkGluttonVisuals.send(player, "burst", place.add(0, 0.6, 0), Vec3.ZERO, 1, 16, -1);
        PinkGluttonSounds.play(player.serverLevel(), place, PinkGluttonSounds.RELEASE, 1);
        message(player, "released", stomach.getString("Name"));
    }

    private static void markExpelled(Entity entity, ServerPlayer player) {
        // Flags are stored per player UUID, so one mob can be expelled by several players.
        CompoundTag owners = entity.getPersistentData().getCompound(REABSORB);
        owners.putBoolean(player.getUUID().toString(), true);
        entity.getPersistentData().put(REABSORB, owners);
    }

    private static void digest(ManasSkillInstance skill, ServerPlayer player) {
        if (!hasStomach(player)) { message(player, "stomach_empty"); return; }
        CompoundTag stomach = player.getPersistentData().getCompound(STOMACH);
        // A pending release blocks digestion, so the mob cannot be both released and digested.
        if (stomach.getBoolean("Releasing")) {
            message(player, "release_retry");
            return;
        }
        // Pressing Digest after the capture time ran out releases the mob instead.
        if (now(player) >= stomach.getLong("Until")) { releaseMob(player); return; }
        String type = stomach.getString("Type");
        // Each entity type can be digested once per player, tracked in the history compound.
        if (history(player).getBoolean(type)) { message(player, "already_digested"); return; }
        List<String> missing = PinkGluttonSkills.missing(player, stomach.getList("Skills", 10));
        int skillCount = Math.min(PinkGluttonConfig.DIGEST_SKILL_COUNT.get(), missing.size());
        // The EP share depends on the stored skills the player lacks: none uses the no-skill
        // ratio, exactly one uses the one-skill ratio, more uses the general ratio; e.g. 800
        // stored EP at 0.25 gives 200.
        double fraction = (skillCount == 0 ? PinkGluttonConfig.DIGEST_NO_SKILL_EP_RATIO
            : missing.size() == 1 ? PinkGluttonConfig.DIGEST_ONE_SKILL_EP_RATIO : PinkGluttonConfig.DIGEST_EP_RATIO).get();
        double reward = Math.max(0, stomach.getDouble("EP")) * fraction;
        if (!Double.isFinite(reward)) return;
        long confirm = stomach.getLong("ConfirmUntil");
        // With confirmation on, the first press, or a press after the window lapsed, only stores a
        // deadline and prints the summary; a second press before ConfirmUntil goes through.
        if (PinkGluttonConfig.DIGEST_CONFIRMATION.get() && (confirm == 0 || now(player) > confirm)) {
            stomach.putLong("ConfirmUntil", now(player) + PinkGluttonConfig.DIGEST_CONFIRM_SECONDS.get() * 20L);
            chat(player, "digest_heading", stomach.getString("Name"));
            chat(player, "digest_rewards", Math.round(reward), skillCount);
            chat(player, "digest_warning");
            chat(player, "digest_press", PinkGluttonConfig.DIGEST_CONFIRM_SECONDS.get());
            return;
        }
        // Payment comes after the confirmation step, so the summary press costs nothing.
        if (!pay(player, PinkGluttonConfig.DIGEST_COST.get())) return;
        history(player).putBoolean(type, true);
        // The stomach is cleared without releasing, so the digested mob is gone for good.
        clearDigestedCapture(player, skill);
        // The seed comes from the player's random source, then the first skillCount shuffled
        // missing skills are granted.
        Collections.shuffle(missing, new Random(player.getRandom().nextLong()));
        for (int i = 0; i < skillCount; i++) {
            String id = missing.get(i);
            if (PinkGluttonSkills.grant(player, id)) player.sendSystemMessage(Component.translatable(
                "tensura_lower.pink.learned", PinkGluttonSkills.resolve(id).getName()));
        }
        double[] energy = PinkGluttonRules.digestEnergy(EnergyHelper.getBaseMaxMagicule(player),
            EnergyHelper.getBaseMaxAura(player), reward);
        EnergyHelper.setMaxMagicule(player, energy[0]);
        EnergyHelper.setMaxAura(player, energy[1]);
        TensuraStorages.getExistenceFrom(player).markDirty();
        // The digest cooldown is a game-time timestamp in the skill tag, in seconds times 20, not
        // an entry in the cooldown list.
        skill.getOrCreateTag().putLong("PinkDigestUntil", now(player) + PinkGluttonConfig.DIGEST_COOLDOWN.get() * 20L);
        skill.addMasteryPoint(player, PinkGluttonConfig.DIGEST_MASTERY.get());
        skill.markDirty();
        PinkGluttonVisuals.send(player, "burst", player.getBoundingBox().getCenter(), Vec3.ZERO, 1.5, 20, -1);
        PinkGluttonSounds.play(player.serverLevel(), player.position(), PinkGluttonSounds.DIGEST, 1);
        chat(player, "digested", Math.round(reward));
    }

    /** Marks the stomach as digested, then clears borrowed skills, stats and the stored mob even if one step fails. */
    private static void clearDigestedCapture(ServerPlayer player, ManasSkillInstance skill) {
        // tick and releaseMob treat a stomach carrying this flag as something to clear, not
        // release.
        player.getPersistentData().getCompound(STOMACH).putBoolean("Digested", true);
        try {
            PinkGluttonSkills.clearBorrowed(player);
        } finally {
            try {
                PinkAbsorptionStats.clear(player);
            } finally {
                player.getPersistentData().remove(STOMACH);
                if (skill != null) {
                    // The selected mechanic resets to Consume.
                    skill.getOrCreateTag().putInt("PinkAbsorptionMode", 0);
                    skill.markDirty();
                }
                SkillAPI.getSkillsFrom(player).markDirty();
            }
        }
    }

    public static void reconstruction(ManasSkillInstance skill, ServerPlayer player, boolean on) {
        // Turning off, or losing the skill, stops the effect; zero magicule also flips the toggle
        // off.
        if (!on || !enabled(player)) { stopReconstruction(player); return; }
        if (TensuraStorages.getExistenceFrom(player).getMagicule() <= 0) {
            disableReconstruction(player);
            return;
        }
        Holder<MobEffect> holder = TensuraMobEffects.getReference(TensuraMobEffects.INSTANT_REGENERATION);
        var current = player.getEffect(holder);
        if (current != null) {
            // A stronger regeneration effect, or one from another source, is left alone rather
            // than overwritten.
            if (current.getAmplifier() > 0) return;
            var source = ((TensuraMobEffectInstance) current).tensura$getSourceAbility();
            if (source == null || source.getSkill() != ModSkills.PINK_GLUTTON.get()) return;
        }
        // Adds level-0 instant regeneration for 40 ticks with particles and icon hidden, credited
        // to this skill; tick renews it every 20 ticks.
        TensuraMobEffect.addEffect(player, new MobEffectInstance(holder, 40, 0, false, false, false), player, ModSkills.PINK_GLUTTON.get());
    }

    /** True while the skill is enabled and its regeneration toggle is on. */
    public static boolean reconstructionActive(LivingEntity entity) {
        ManasSkillInstance instance = skill(entity);
        return instance != null && instance.isToggled() && enabled(entity);
    }

    private static void stopReconstruction(ServerPlayer player) {
        Holder<MobEffect> holder = TensuraMobEffects.getReference(TensuraMobEffects.INSTANT_REGENERATION);
        var current = player.getEffect(holder);
        if (current == null) return;
        // Only the effect credited to this skill is removed; regeneration from other sources
        // stays.
        var source = ((TensuraMobEffectInstance) current).tensura$getSourceAbility();
        if (source != null && source.getSkill() == ModSkills.PINK_GLUTTON.get()) player.removeEffect(holder);
    }

    public static void disableReconstruction(ServerPlayer player) {
        ManasSkillInstance skill = skill(player);
        // Acts only when the toggle is on, so the regen_off message is not repeated.
        if (skill != null && skill.isToggled()) {
            skill.setToggled(false);
            skill.markDirty();
            SkillAPI.getSkillsFrom(player).markDirty();
            message(player, "regen_off");
        }
    }

    public static void cleanup(ServerPlayer player) {
        // Releases any captured mob, stops regeneration, cancels a charge and removes the reach
        // bonus, leaving no skill effects on the player.
        releaseMob(player);
        stopReconstruction(player);
        ManasSkillInstance owned = skill(player);
        if (owned != null) cancelCharge(owned, player);
        AttributeInstance reach = player.getAttribute(Attributes.ENTITY_INTERACTION_RANGE);
        if (reach != null) reach.removeModifier(REACH);
    }

    public static DamageSource magicSource(ManasSkillInstance skill, ServerPlayer player, int mode) {
        // The mode number is passed to the skill's source factory; damage is indirect magic tagged
        // as aspectual magic.
        DamageSource source = ModSkills.PINK_GLUTTON.get().createSource(skill, player,
            DamageTypes.INDIRECT_MAGIC, mode);
        ((TensuraDamageSource) source).tensura$setMagicType(Magic.MagicType.ASPECTUAL);
        return source;
    }

    public static void cancelCharge(ManasSkillInstance skill, ServerPlayer player) {
        skill.getOrCreateTag().putBoolean("PinkCharging", false);
        // A charge visual with size and duration 0 clears the client's charge orb.
        PinkGluttonVisuals.send(player, "charge", player.position(), Vec3.ZERO, 0, 0, 0);
    }

    private static Vec3 overhead(ServerPlayer player, double size) {
        // Places the ball above the head by body height plus 1 plus half its size, shifted 0.35
        // sideways like the beam start.
        double yaw = Math.toRadians(player.getYRot());
        return player.position().add(-Math.cos(yaw) * 0.35, player.getBbHeight() + 1 + size * 0.5,
            -Math.sin(yaw) * 0.35);
    }

    /**
     * ticks is how long the key has been held; each valid call refreshes the heartbeat that tick
     * checks.
     */
    public static void charge(ManasSkillInstance skill, ServerPlayer player, int ticks) {
        if (!enabled(player) || !skill.isMastered(player) || skill.onCoolDown(2) || !player.isAlive()) {
            cancelCharge(skill, player); return;
        }
        if (!skill.getOrCreateTag().getBoolean("PinkCharging")) return;
        skill.getOrCreateTag().putLong("PinkChargeHeartbeat", now(player));
        // At 60 ticks the full-charge flag is set once, with a message and sound, so they do not
        // repeat while held.
        if (ticks >= 60 && !skill.getOrCreateTag().getBoolean("PinkFullCharge")) {
            skill.getOrCreateTag().putBoolean("PinkFullCharge", true);
            message(player, "ball_ready");
            player.playNotifySound(SoundEvents.BEACON_ACTIVATE,
                SoundSource.PLAYERS, 0.8f, 1.2f);
        }
        // Every 4 ticks the visual grows from 0.35 at 0 ticks to 1.5 at 60, e.g. 30 ticks gives
        // 0.35 + 1.15 × 0.5 = 0.925.
        if (ticks % 4 == 0) PinkGluttonVisuals.send(player, "charge", player.position(), Vec3.ZERO,
            0.35 + 1.15 * Math.min(60, ticks) / 60.0, 12, Math.min(60, ticks));
    }

    public static void releaseBall(ManasSkillInstance skill, ServerPlayer player, int ticks) {
        boolean charging = skill.getOrCreateTag().getBoolean("PinkCharging");
        // The charge is cleared before the checks, so a refused release still ends it.
        cancelCharge(skill, player);
        // Releasing before 20 ticks cancels without cost or cooldown.
        if (!charging || !enabled(player) || !skill.isMastered(player) || skill.onCoolDown(2) || ticks < 20) return;
        // t climbs from 0 at 20 ticks to 1 at 60 and stays 1 after, e.g. 40 ticks gives t = 0.5,
        // halfway between minimum and maximum cost and damage.
        double t = Math.min(1.0, (ticks - 20) / 40.0);
        // The spread is clamped at 0, so a maximum set below the minimum leaves the minimum.
        double cost = PinkGluttonConfig.BALL_MIN_COST.get()
            + t * Math.max(0, PinkGluttonConfig.BALL_MAX_COST.get() - PinkGluttonConfig.BALL_MIN_COST.get());
        if (!pay(player, cost)) return;
        float damage = (float) (PinkGluttonConfig.BALL_MIN_DAMAGE.get()
            + t * Math.max(0, PinkGluttonConfig.BALL_MAX_DAMAGE.get() - PinkGluttonConfig.BALL_MIN_DAMAGE.get()));
        double size = 0.35 + 1.15 * Math.min(60, ticks) / 60.0;
        Vec3 origin = overhead(player, size);
        Vec3 eye = player.getEyePosition();
        // If a block lies between the eye and the overhead point, the origin is pulled back 0.1
        // toward the eye so the ball does not start inside the block.
        BlockHitResult ceiling = player.level().clip(new ClipContext(eye, origin,
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (ceiling.getType() != HitResult.Type.MISS) origin = ceiling.getLocation()
            .subtract(origin.subtract(eye).normalize().scale(0.1));
        Vec3 aim = eye.add(player.getLookAngle().scale(PinkGluttonConfig.BALL_RANGE.get()));
        BlockHitResult wall = player.level().clip(new ClipContext(eye, aim, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (wall.getType() != HitResult.Type.MISS) aim = wall.getLocation();
        LivingEntity hit = target(player, PinkGluttonConfig.BALL_RANGE.get());
        // An entity under the crosshair is aimed at its center; otherwise the aim is the look ray
        // cut at the first wall.
        if (hit != null) aim = hit.getBoundingBox().getCenter();
        Vec3 direction = aim.subtract(origin).normalize();
        // A near-zero aim vector falls back to the look direction.
        if (direction.lengthSqr() < 0.001) direction = player.getLookAngle();
        // Velocity is the per-tick step; radius runs from the smaller to the larger configured
        // radius by t, whichever order they were set in.
        Ball ball = new Ball(player, origin, direction.scale(PinkGluttonConfig.BALL_SPEED.get()), damage,
            Math.min(PinkGluttonConfig.BALL_MIN_RADIUS.get(), PinkGluttonConfig.BALL_MAX_RADIUS.get())
            + t * Math.abs(PinkGluttonConfig.BALL_MAX_RADIUS.get() - PinkGluttonConfig.BALL_MIN_RADIUS.get()), size);
        BALLS.add(ball);
        PinkGluttonVisuals.send(player, "ball", ball.pos, ball.velocity, ball.size, 8, ball.id);
        // The ball uses cooldown entry 2.
        skill.setCoolDown(PinkGluttonConfig.BALL_COOLDOWN.get(), 2);
        skill.addMasteryPoint(player, PinkGluttonConfig.BALL_MASTERY.get());
        skill.markDirty();
    }

    private static boolean hittable(ServerPlayer player, LivingEntity entity) {
        // Excludes the owner, dead entities, spectators, allies and players the owner may not
        // harm.
        return entity != player && entity.isAlive() && !entity.isSpectator() && !player.isAlliedTo(entity)
            && (!(entity instanceof ServerPlayer other) || player.canHarmPlayer(other));
    }

    /**
     * Returns PinkGluttonRules.intersection for the step segment against the box; tickBalls
     * compares it with blockHit as a fraction along the step.
     */
    private static double boxHit(Vec3 start, Vec3 end, AABB box) {
        return PinkGluttonRules.intersection(
            new double[]{start.x, start.y, start.z}, new double[]{end.x, end.y, end.z},
            new double[]{box.minX, box.minY, box.minZ}, new double[]{box.maxX, box.maxY, box.maxZ});
    }

    /**
     * Traces the step from the center and from points size away in 14 directions, and returns the
     * nearest block hit as a fraction of step length, or positive infinity if none is hit.
     */
    private static double blockHit(ServerLevel level, ServerPlayer player, Vec3 start, Vec3 end, double size) {
        double nearest = Double.POSITIVE_INFINITY;
        double distance = start.distanceTo(end);
        for (int x = -1; x <= 1; x++) for (int y = -1; y <= 1; y++) for (int z = -1; z <= 1; z++) {
            // axes is 0 for the center, 1 for the 6 faces, 2 for edges and 3 for the 8 corners, so
            // 15 traces run.
            int axes = Math.abs(x) + Math.abs(y) + Math.abs(z);
            if (axes == 2) continue; // skip the twelve edge directions; trace from center, faces and corners
            // The center direction normalizes to a zero vector, so that trace uses no offset.
            Vec3 offset = new Vec3(x, y, z).normalize().scale(size);
            Vec3 from = start.add(offset);
            BlockHitResult hit = level.clip(new ClipContext(from, end.add(offset), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
            if (hit.getType() != HitResult.Type.MISS)
                nearest = Math.min(nearest, from.distanceTo(hit.getLocation()) / Math.max(1e-6, distance));
        }
        return nearest;
    }

    public static void tickBalls(ServerLevel level) {
        Iterator<Ball> iterator = BALLS.iterator();
        while (iterator.hasNext()) {
            Ball b = iterator.next();
            if (b.level != level) continue;
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(b.owner);
            // A ball whose owner is offline, dead, disabled or in another level is removed; the
            // visual is sent from the stored entity id because the player may be null.
            if (player == null || player.level() != level || !player.isAlive() || !enabled(player)) {
                PinkGluttonVisuals.send(level, b.source, "ball", b.pos, Vec3.ZERO, b.size, 0, b.id);
                iterator.remove();
                continue;
            }
            Vec3 end = b.pos.add(b.velocity);
            // The earliest contact along this step wins: blocks first, then any hittable entity
            // whose box, inflated by the ball size, is entered sooner.
            double hitTime = blockHit(level, player, b.pos, end, b.size);
            LivingEntity direct = null;
            for (LivingEntity candidate : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(b.pos, end).inflate(b.size), candidate -> hittable(player, candidate))) {
                double time = boxHit(b.pos, end, candidate.getBoundingBox().inflate(b.size));
                if (time < hitTime) { hitTime = time; direct = candidate; }
            }
            boolean hit = hitTime <= 1;
            // On contact the ball stops just short of it, 0.02 of the step before the hit
            // fraction; otherwise it moves the full step.
            b.pos = hit ? b.pos.lerp(end, Math.max(0, hitTime - 0.02)) : end;
            // Age counts only steps without contact; a ball that hits nothing explodes once it
            // reaches the configured lifetime.
            if (!hit && ++b.age < PinkGluttonConfig.BALL_LIFETIME.get()) {
                PinkGluttonVisuals.send(player, "ball", b.pos, b.velocity, b.size, 8, b.id);
                continue;
            }
            PinkGluttonVisuals.send(player, "ball", b.pos, Vec3.ZERO, b.size, 0, b.id);
            PinkGluttonVisuals.send(player, "nova", b.pos, Vec3.ZERO, b.radius, 30, b.id);
            PinkGluttonSounds.play(level, b.pos, PinkGluttonSounds.BALL_IMPACT, 1.4F);
            for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(b.pos, b.pos).inflate(b.radius), candidate -> hittable(player, candidate))) {
                AABB box = victim.getBoundingBox();
                // Uses the box point nearest the blast center, so large mobs at the edge of the
                // radius still count.
                Vec3 closest = new Vec3(Math.max(box.minX, Math.min(box.maxX, b.pos.x)),
                    Math.max(box.minY, Math.min(box.maxY, b.pos.y)),
                    Math.max(box.minZ, Math.min(box.maxZ, b.pos.z)));
                double distance = closest.distanceTo(b.pos);
                // The direct hit is always damaged; others must be within the radius with no block
                // between the center and that point.
                if (victim != direct && (distance > b.radius || level.clip(new ClipContext(
                    b.pos, closest, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).getType() != HitResult.Type.MISS)) continue;
                // Splash damage falls from full at the center to half at the radius, e.g. radius 4
                // and distance 2 gives 75%.
                float amount = victim == direct ? b.damage : b.damage * (float) (1.0 - 0.5 * distance / b.radius);
                victim.hurt(magicSource(skill(player), player, 2), amount);
            }
            iterator.remove();
        }
    }

    /**
     * Drops every ball in flight without explosions or visuals.
     */
    public static void reset() { BALLS.clear(); }

    /**
     * A ball's id is also sent with its visuals so the client can match updates; source is the
     * owner's entity id, kept for visuals after the owner is gone.
     */
    private static final class Ball {
        private static int nextId;
        final int id = ++nextId; final int source; final ServerLevel level; final UUID owner; final Vec3 velocity; final float damage; final double radius; final double size;
        /**
         * Only position and age change during flight.
         */
        Vec3 pos; int age;
        Ball(ServerPlayer player, Vec3 pos, Vec3 velocity, float damage, double radius, double size) {
            level = player.serverLevel(); owner = player.getUUID(); source = player.getId(); this.pos = pos; this.velocity = velocity; this.damage = damage; this.radius = radius; this.size = size;
        }
    }
}
