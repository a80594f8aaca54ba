// Stand-in for Tensura's TensuraStorages: the storages Tensura attaches to each living entity.
package io.github.manasmods.tensura.storage;

import java.util.Map;
import java.util.WeakHashMap;

import io.github.manasmods.tensura.storage.ability.AbilityStorage;
import io.github.manasmods.tensura.storage.ability.IAbility;
import io.github.manasmods.tensura.storage.ep.ExistenceStorage;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.storage.player.ITensuraPlayer;
import io.github.manasmods.tensura.storage.player.TensuraPlayerStorage;
import io.github.manasmods.tensura.storage.spirit.ISpiritWielder;
import io.github.manasmods.tensura.storage.spirit.SpiritStorage;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class TensuraStorages {
    private static final Map<LivingEntity, IExistence> EXISTENCES = new WeakHashMap<>();
    private static final Map<LivingEntity, ISpiritWielder> SPIRITS = new WeakHashMap<>();
    private static final Map<LivingEntity, IAbility> ABILITIES = new WeakHashMap<>();
    private static final Map<LivingEntity, ITensuraPlayer> PLAYERS = new WeakHashMap<>();

    private TensuraStorages() {}

    /** A client's player sees the existence the server syncs to it: in one JVM, the server player's own. */
    public static IExistence getExistenceFrom(LivingEntity entity) {
        Player synced = entity instanceof AbstractClientPlayer client ? client.serverCopy() : null;
        return EXISTENCES.computeIfAbsent(synced == null ? entity : synced, ExistenceStorage::new);
    }

    public static IAbility getAbilityFrom(LivingEntity entity) {
        return ABILITIES.computeIfAbsent(entity, living -> new AbilityStorage());
    }

    /** The Tensura data of a player. */
    public static ITensuraPlayer getPlayerDataFrom(LivingEntity entity) {
        return PLAYERS.computeIfAbsent(entity, living -> new TensuraPlayerStorage());
    }

    public static ISpiritWielder getSpiritFrom(LivingEntity entity) {
        return SPIRITS.computeIfAbsent(entity, living -> new SpiritStorage());
    }
}
