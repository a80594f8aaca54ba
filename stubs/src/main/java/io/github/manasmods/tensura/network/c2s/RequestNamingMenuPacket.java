// Stand-in for Tensura's naming packet: a player names a creature, which binds it to them and may evolve it.
package io.github.manasmods.tensura.network.c2s;

import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class RequestNamingMenuPacket {
    private RequestNamingMenuPacket() {}

    /**
     * Names the target; with a namer it becomes theirs. Naming costs the namer magicules by the
     * naming type and raises the target's EP by the same share.
     */
    public static void name(LivingEntity target, ServerPlayer namer, NamingType type, String name) {
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        existence.setName(name);
        target.setCustomName(Component.literal(name));
        if (namer != null) {
            existence.setPermanentOwner(namer.getUUID());
            IExistence namerExistence = TensuraStorages.getExistenceFrom(namer);
            double cost = namerExistence.getMagicule() * type.share();
            namerExistence.setMagicule(namerExistence.getMagicule() - cost);
            namerExistence.markDirty();
            namingReward(target, existence, cost, type);
        }
        existence.markDirty();
    }

    static void namingReward(LivingEntity target, IExistence existence, double magicules, NamingType type) {
        existence.setEP(existence.getEP() + magicules);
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
