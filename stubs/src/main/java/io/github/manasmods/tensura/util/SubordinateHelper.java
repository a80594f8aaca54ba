// Stand-in for Tensura's SubordinateHelper: who a creature serves.
package io.github.manasmods.tensura.util;

import java.util.UUID;

import io.github.manasmods.tensura.entity.template.subclass.ISubordinate;
import io.github.manasmods.tensura.storage.TensuraStorages;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;

public final class SubordinateHelper {
    private SubordinateHelper() {}

    /** Whether the entity serves that owner. */
    public static boolean isSubordinate(LivingEntity owner, LivingEntity entity) {
        return owner.getUUID().equals(getSubordinateOwnerUUID(entity));
    }

    /** Whether the two are on one side: one serves the other, or both serve the same owner. */
    public static boolean isAlly(LivingEntity entity, LivingEntity other) {
        UUID owner = getSubordinateOwnerUUID(other);
        return isSubordinate(entity, other) || isSubordinate(other, entity)
                || owner != null && owner.equals(getSubordinateOwnerUUID(entity));
    }

    /** Makes the mob forget whom it was fighting. */
    public static void removeTarget(Mob mob) {
        mob.setTarget(null);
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
