// Stand-in for Tensura's AttributeHelper: adding and removing the host's attribute modifiers.
package io.github.manasmods.tensura.util;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;

public final class AttributeHelper {
    private AttributeHelper() {}

    /** Takes the sleep-mode modifier of that id off every attribute of the entity. */
    public static void removeSleepModeAttribute(LivingEntity entity, ResourceLocation id) {
        BuiltInRegistries.ATTRIBUTE.stream().forEach(attribute -> {
            AttributeInstance instance = entity.getAttribute(BuiltInRegistries.ATTRIBUTE.wrapAsHolder(attribute));
            if (instance != null) {
                instance.removeModifier(id);
            }
        });
    }
}
