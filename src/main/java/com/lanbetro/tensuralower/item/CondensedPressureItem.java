package com.lanbetro.tensuralower.item;

import com.lanbetro.tensuralower.registry.ModDataComponents;
import com.lanbetro.tensuralower.registry.ModSkills;
import com.lanbetro.tensuralower.skill.calamity.CalamityCriticalMassHandler;
import com.lanbetro.tensuralower.skill.calamity.CalamitySkill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Condensed Pressure item.
 *
 * <p>The capsule carries a bound owner UUID; anyone else using it destroys it.</p>
 *
 * <p>On use, the item restores {@value #RESTORED_PRESSURE} pressure to the
 * owner's Calamity skill, unless the skill is sealed or the pressure is
 * already full. The item is consumed after a single use.</p>
 */
public final class CondensedPressureItem extends Item {
    /** How much pressure the capsule restores to the wielder. */
    public static final double RESTORED_PRESSURE = 50.0;

    public CondensedPressureItem(Properties properties) {
        super(properties);
    }

    /**
     * Binds the capsule to a server player.
     *
     * @param stack  item stack being bound
     * @param player owner UUID is stored in a data component
     */
    public static void bindTo(ItemStack stack, ServerPlayer player) {
        stack.set(ModDataComponents.CONDENSED_PRESSURE_OWNER.get(), player.getUUID().toString());
    }

    /**
     * @param stack item stack
     * @return the stored owner UUID string, or null if unowned
     */
    public static String getOwner(ItemStack stack) {
        return stack.get(ModDataComponents.CONDENSED_PRESSURE_OWNER.get());
    }

    /**
     * @param stack  item stack
     * @param player candidate wielder
     * @return true if this capsule is owned by the player, false otherwise
     */
    public static boolean isOwnedBy(ItemStack stack, Player player) {
        String ownerUuid = getOwner(stack);
        return ownerUuid != null && ownerUuid.equals(player.getUUID().toString());
    }

    /**
     * Ownership is checked before anything else, so a capsule used by anyone but its bound owner
     * is destroyed even if that player has no Calamity skill.
     */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);

        // The client only reports consume; every pressure change happens on the server.
        if (level.isClientSide()) {
            return InteractionResultHolder.consume(stack);
        }

        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResultHolder.pass(stack);
        }

        if (!isOwnedBy(stack, serverPlayer)) {
            // An unowned capsule (no stored UUID) fails the ownership check too, so it is always
            // destroyed on use.
            stack.setCount(0);
            serverPlayer.displayClientMessage(Component.translatable(
                    "tensura_lower.item.condensed_pressure.wrong_owner").withStyle(ChatFormatting.RED), true);
            return InteractionResultHolder.success(stack);
        }

        Optional<ManasSkillInstance> calamityOpt = SkillAPI.getSkillsFrom(serverPlayer)
                .getSkill(ModSkills.CALAMITY.get());
        // The refusal branches below return success without shrinking the stack, so the capsule is
        // kept when there is no skill, the skill is sealed, or pressure is at 100 or above.
        if (calamityOpt.isEmpty()) {
            serverPlayer.displayClientMessage(Component.translatable(
                    "tensura_lower.item.condensed_pressure.no_calamity").withStyle(ChatFormatting.RED), true);
            return InteractionResultHolder.success(stack);
        }

        ManasSkillInstance calamity = calamityOpt.get();
        if (CalamityCriticalMassHandler.isSealed(calamity)) {
            serverPlayer.displayClientMessage(Component.translatable(
                    "tensura_lower.item.condensed_pressure.sealed").withStyle(ChatFormatting.RED), true);
            return InteractionResultHolder.success(stack);
        }

        double currentRaw = CalamitySkill.getPressure(calamity);
        if (currentRaw >= 100.0) {
            serverPlayer.displayClientMessage(Component.translatable(
                    "tensura_lower.item.condensed_pressure.full").withStyle(ChatFormatting.YELLOW), true);
            return InteractionResultHolder.success(stack);
        }

        // The capsule is spent even if the restore adds less than 50, for example 80 rising toward
        // the cap.
        CalamitySkill.restoreStoredPressure(calamity, RESTORED_PRESSURE);
        double after = CalamitySkill.getPressure(calamity);

        // Consume the capsule.
        stack.shrink(1);

        // The message shows rounded before and after values; 42.6 to 92.6 prints as 43 and 93.
        serverPlayer.displayClientMessage(Component.translatable(
                "tensura_lower.item.condensed_pressure.released",
                (int) Math.round(currentRaw), (int) Math.round(after))
                .withStyle(ChatFormatting.DARK_PURPLE), true);
        return InteractionResultHolder.success(stack);
    }
}
