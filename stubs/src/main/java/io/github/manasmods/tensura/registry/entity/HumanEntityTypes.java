// Stand-in for Tensura's HumanEntityTypes: the host's human entities the mod spawns.
package io.github.manasmods.tensura.registry.entity;

import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;

import io.github.manasmods.tensura.entity.human.CloneEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;

public final class HumanEntityTypes {
    private static final DeferredRegister<EntityType<?>> TYPES = DeferredRegister.create("tensura", Registries.ENTITY_TYPE);

    public static final RegistrySupplier<EntityType<CloneEntity>> CLONE = TYPES.register("clone", () -> {
        EntityType<CloneEntity> type = EntityType.Builder.<CloneEntity>of(CloneEntity::new, MobCategory.CREATURE)
                .sized(0.6F, 1.8F).build("tensura:clone");
        DefaultAttributes.put(type, CloneEntity.createAttributes().build());
        return type;
    });

    private HumanEntityTypes() {}

    public static void init() {
        TYPES.register();
    }
}
