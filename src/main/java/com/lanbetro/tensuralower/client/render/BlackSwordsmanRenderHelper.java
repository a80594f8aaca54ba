/*
 * Decides whether a player's held greatsword is drawn as the dragon-slayer render item. That
 * happens only when the holder is a living player, the stack passes the greatsword check and the
 * player has the black swordsman skill. shouldRenderDragonSlayer answers this for one hand,
 * resolveHeldRenderStack returns either the substitute or the unchanged stack, and getArmForHand
 * maps a hand to the arm it sits on.
 */
package com.lanbetro.tensuralower.client.render;

import com.lanbetro.tensuralower.registry.ModItems;
import com.lanbetro.tensuralower.registry.ModSkills;
import com.lanbetro.tensuralower.skill.blackswordsman.BlackSwordsmanGreatswordHandler;

import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class BlackSwordsmanRenderHelper {
    private BlackSwordsmanRenderHelper() {
    }

    public static boolean shouldRenderDragonSlayer(Player player, InteractionHand hand) {
        if (player == null || !player.isAlive()) {
            return false;
        }

        ItemStack heldStack = player.getItemInHand(hand);
        if (!BlackSwordsmanGreatswordHandler.isGreatSword(heldStack)) {
            return false;
        }

        return SkillAPI.getSkillsFrom(player).getSkill(ModSkills.BLACK_SWORDSMAN.get()).isPresent();
    }

    public static ItemStack createRenderStack() {
        // A new stack is built on each call, so the player's held stack is never altered.
        return new ItemStack(ModItems.DRAGON_SLAYER_RENDER_ITEM.get());
    }

    public static ItemStack resolveHeldRenderStack(LivingEntity holder, ItemStack heldStack) {
        // instanceof also rejects a null holder, and in that case the held stack is returned as
        // is.
        if (!(holder instanceof Player player) || !player.isAlive()) {
            return heldStack;
        }

        if (!BlackSwordsmanGreatswordHandler.isGreatSword(heldStack)) {
            return heldStack;
        }

        boolean hasBlackSwordsman = SkillAPI.getSkillsFrom(player)
                .getSkill(ModSkills.BLACK_SWORDSMAN.get())
                .isPresent();

        return hasBlackSwordsman ? createRenderStack() : heldStack;
    }

    public static HumanoidArm getArmForHand(Player player, InteractionHand hand) {
        HumanoidArm mainArm = player.getMainArm();
        // The main hand follows the player's main-arm setting, so for a left-handed player the off
        // hand maps to RIGHT.
        return hand == InteractionHand.MAIN_HAND ? mainArm : mainArm.getOpposite();
    }
}
