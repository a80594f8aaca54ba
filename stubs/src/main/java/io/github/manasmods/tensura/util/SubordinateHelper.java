// Stand-in for Tensura's SubordinateHelper: who a creature serves.
package io.github.manasmods.tensura.util;

import java.util.UUID;

import io.github.manasmods.tensura.entity.template.subclass.ISubordinate;
import io.github.manasmods.tensura.storage.TensuraStorages;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;

public final class SubordinateHelper {
    private SubordinateHelper() {}

    /** Whether the entity serves that owner. */
    public static boolean isSubordinate(LivingEntity owner, LivingEntity entity) {
        return owner.getUUID().equals(getSubordinateOwnerUUID(entity));
    }

    /** The owner of a subordinate or tamed animal, else its named master, else null. */
    public static UUID getSubordinateOwnerUUID(LivingEntity entity) {
        if (entity instanceof ISubordinate subordinate && subordinate.getOwnerUUID() != null) {
            return subordinate.getOwnerUUID();
        }
        if (entity instanceof TamableAnimal tamable && tamable.getOwnerUUID() != null) {
            return tamable.getOwnerUUID();
        }
        return TensuraStorages.getExistenceFrom(entity).getPermanentOwner();
    }
}
