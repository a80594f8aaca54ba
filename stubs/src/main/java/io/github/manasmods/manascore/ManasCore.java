// Stand-in for ManasCore's mod class: sets up the skill and race registries, ticks every entity's skills and calls their damage, effect and respawn hooks.
package io.github.manasmods.manascore;

import io.github.manasmods.manascore.attribute.api.ManasCoreAttributes;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillRegistry;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@Mod("manascore")
public final class ManasCore {
    public ManasCore(IEventBus modBus) {
        SkillRegistry.SKILLS.listen(modBus);
        ManasCoreAttributes.register(modBus);
        RaceAPI.RACES.listen(modBus);
        NeoForge.EVENT_BUS.addListener(EntityTickEvent.Post.class, event -> {
            if (event.getEntity() instanceof LivingEntity living && !living.level().isClientSide() && living.isAlive()) {
                SkillStorage.of(living).tick();
            }
        });
        NeoForge.EVENT_BUS.addListener(LivingIncomingDamageEvent.class, ManasCore::onIncomingDamage);
        NeoForge.EVENT_BUS.addListener(LivingDamageEvent.Pre.class, ManasCore::onDamagePre);
        NeoForge.EVENT_BUS.addListener(MobEffectEvent.Applicable.class, ManasCore::onEffectApplicable);
        NeoForge.EVENT_BUS.addListener(LivingDeathEvent.class, event -> {
            LivingEntity dead = event.getEntity();
            for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(dead).getLearnedSkills()) {
                if (!instance.getSkill().onDeath(instance, dead, event.getSource())) {
                    event.setCanceled(true);
                    return;
                }
            }
        });
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerRespawnEvent.class, event -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
                    instance.getSkill().onRespawn(instance, player, event.isEndConquered());
                }
            }
        });
    }

    /** An attack: the target's skills may resist it, then the attacker's skills may change the damage. */
    private static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity target = event.getEntity();
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(target).getLearnedSkills()) {
            if (!instance.onBeingDamaged(target, event.getSource(), event.getAmount())) {
                event.setCanceled(true);
                return;
            }
        }
        if (event.getSource().getEntity() instanceof LivingEntity attacker && attacker != target) {
            for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(attacker).getLearnedSkills()) {
                Changeable<Float> amount = Changeable.of(event.getAmount());
                if (!instance.onDamageEntity(attacker, target, event.getSource(), amount)) {
                    event.setCanceled(true);
                    return;
                }
                event.setAmount(amount.get());
            }
        }
    }

    /** Damage about to be taken after armor: the owner's skills may change it; false takes none. */
    private static void onDamagePre(LivingDamageEvent.Pre event) {
        LivingEntity target = event.getEntity();
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(target).getLearnedSkills()) {
            Changeable<Float> amount = Changeable.of(event.getNewDamage());
            if (!instance.onTakenDamage(target, event.getSource(), amount)) {
                event.setNewDamage(0.0F);
                return;
            }
            event.setNewDamage(amount.get());
        }
    }

    /** An effect about to be applied: the owner's skills may refuse it. */
    private static void onEffectApplicable(MobEffectEvent.Applicable event) {
        LivingEntity entity = event.getEntity();
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(entity).getLearnedSkills()) {
            if (!instance.onEffectAdded(entity, event.getEffectSource(), Changeable.of(event.getEffectInstance()))) {
                event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
                return;
            }
        }
    }
}
