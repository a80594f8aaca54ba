// Stand-in for Tensura's naming packet: a player names a creature, which binds it to them and may evolve it.
package io.github.manasmods.tensura.network.c2s;

import java.util.List;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.tensura.race.RaceHelper;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class RequestNamingMenuPacket {
    private RequestNamingMenuPacket() {}

    /**
     * Names the target; with a namer it becomes theirs, and naming costs the namer magicules by
     * the naming type. A named player aims for the evolution naming grants, and the reward
     * evolves the target into it.
     */
    public static void name(LivingEntity target, ServerPlayer namer, NamingType type, String name) {
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        existence.setName(name);
        target.setCustomName(Component.literal(name));
        ManasRace evolution = namingEvolution(target);
        if (evolution != null && target instanceof Player) {
            TensuraStorages.getPlayerDataFrom(target).setTrackedEvolution(evolution);
        }
        double magicules = 0.0D;
        if (namer != null) {
            existence.setPermanentOwner(namer.getUUID());
            IExistence namerExistence = TensuraStorages.getExistenceFrom(namer);
            magicules = namerExistence.getMagicule() * type.share();
            namerExistence.setMagicule(namerExistence.getMagicule() - magicules);
            namerExistence.markDirty();
        }
        namingReward(target, existence, magicules, type);
        existence.markDirty();
    }

    /** The named gain the magicules spent as EP, and evolve when their race can. */
    static void namingReward(LivingEntity target, IExistence existence, double magicules, NamingType type) {
        existence.setEP(existence.getEP() + magicules);
        ManasRace evolution = namingEvolution(target);
        if (evolution != null) {
            RaceHelper.evolveRace(target, evolution, true);
        }
    }

    /** The first evolution of the target's race, which naming grants. */
    private static ManasRace namingEvolution(LivingEntity target) {
        return RaceAPI.getRaceFrom(target).getRace()
                .map(race -> race.getNextEvolutions(target))
                .filter(next -> !next.isEmpty())
                .map(List::getFirst)
                .orElse(null);
    }

    public enum NamingType {
        LOW(0.1D),
        MEDIUM(0.25D),
        HIGH(0.5D);

        private final double share;

        NamingType(double share) {
            this.share = share;
        }

        double share() {
            return share;
        }
    }
}
