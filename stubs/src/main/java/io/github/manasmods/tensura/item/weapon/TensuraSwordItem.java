// Stand-in for Tensura's TensuraSwordItem: a sword of a tier, whose damage, speed and reach apply while it is held.
package io.github.manasmods.tensura.item.weapon;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.component.ItemAttributeModifiers;

public class TensuraSwordItem extends Item {
    private static final ResourceLocation SPEED_ID = ResourceLocation.withDefaultNamespace("base_attack_speed");
    private static final ResourceLocation REACH_ID = ResourceLocation.fromNamespaceAndPath("tensura", "base_entity_reach");

    private final ItemAttributeModifiers modifiers;

    /**
     * Damage adds to the tier's bonus, speed to the attack speed and reach to the entity reach;
     * the three further values are the host's own sword rules and are not modelled here.
     */
    public TensuraSwordItem(Tier tier, int damage, float speed, double reach, double first, double second, double third,
                            Properties properties) {
        super(properties.stacksTo(1));
        this.modifiers = new ItemAttributeModifiers(List.of(
                new ItemAttributeModifiers.Entry(Attributes.ATTACK_DAMAGE,
                        new AttributeModifier(BASE_ATTACK_DAMAGE_ID, damage + tier.getAttackDamageBonus(), AttributeModifier.Operation.ADD_VALUE)),
                new ItemAttributeModifiers.Entry(Attributes.ATTACK_SPEED,
                        new AttributeModifier(SPEED_ID, speed, AttributeModifier.Operation.ADD_VALUE)),
                new ItemAttributeModifiers.Entry(Attributes.ENTITY_INTERACTION_RANGE,
                        new AttributeModifier(REACH_ID, reach, AttributeModifier.Operation.ADD_VALUE))));
    }

    @Override
    public ItemAttributeModifiers getDefaultAttributeModifiers() {
        return modifiers;
    }
}
