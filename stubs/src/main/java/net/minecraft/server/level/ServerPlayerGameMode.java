// Stand-in for Minecraft 1.21.1's ServerPlayerGameMode: a player's game mode and what their clicks do.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

public class ServerPlayerGameMode {
    private final ServerPlayer player;
    private GameType gameMode = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public GameType getGameModeForPlayer() {
        return gameMode;
    }

    public boolean changeGameModeForPlayer(GameType mode) {
        if (mode == gameMode) {
            return false;
        }
        gameMode = mode;
        mode.updatePlayerAbilities(player.getAbilities());
        player.onUpdateAbilities();
        return true;
    }

    /**
     * A right click with the stack in the hand: PlayerInteractEvent.RightClickItem may cancel it,
     * else the item's use runs and its resulting stack takes the hand.
     */
    public InteractionResult useItem(ServerPlayer user, Level level, ItemStack stack, InteractionHand hand) {
        if (gameMode == GameType.SPECTATOR) {
            return InteractionResult.PASS;
        }
        // There is no cooldown check here, unlike Minecraft, which answers PASS while the item is
        // on cooldown.
        PlayerInteractEvent.RightClickItem event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(user, hand));
        if (event.isCanceled()) {
            return event.getCancellationResult();
        }
        InteractionResultHolder<ItemStack> result = stack.use(level, user, hand);
        ItemStack resulting = result.getObject();
        if (resulting != stack || resulting.isEmpty()) {
            user.setItemInHand(hand, resulting.isEmpty() ? ItemStack.EMPTY : resulting);
        }
        return result.getResult();
    }

    /**
     * A left click on the block: PlayerInteractEvent.LeftClickBlock may cancel it, else in creative
     * it breaks the block at once and otherwise starts mining it. Answers whether it went through.
     */
    public boolean startDestroyBlock(BlockPos pos, Direction face) {
        if (gameMode == GameType.SPECTATOR
                || NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, pos, face)).isCanceled()) {
            return false;
        }
        return !player.isCreative() || destroyBlock(pos);
    }

    /** The player breaks the block: BlockEvent.BreakEvent may cancel it, else the block is gone. */
    public boolean destroyBlock(BlockPos pos) {
        Level level = player.level();
        if (level.getBlockState(pos).isAir()
                || NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, level.getBlockState(pos), player)).isCanceled()) {
            return false;
        }
        // Nothing drops and the held tool takes no wear, unlike Minecraft, where a survival break
        // can do both.
        return level.removeBlock(pos, false);
    }

    /**
     * A right click on a block: PlayerInteractEvent.RightClickBlock may cancel it; the stand-in's
     * blocks and items do nothing more with it.
     */
    public InteractionResult useItemOn(ServerPlayer user, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        if (gameMode == GameType.SPECTATOR) {
            return InteractionResult.PASS;
        }
        PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(
                new PlayerInteractEvent.RightClickBlock(user, hand, hit.getBlockPos(), hit.getDirection()));
        return event.isCanceled() ? event.getCancellationResult() : InteractionResult.PASS;
    }

    /**
     * A right click on the entity at a spot on it (relative to its position):
     * PlayerInteractEvent.EntityInteractSpecific, then EntityInteract, may each cancel it; the
     * stand-in's entities and items do nothing more with it.
     */
    public InteractionResult interact(Entity target, InteractionHand hand, Vec3 location) {
        PlayerInteractEvent.EntityInteractSpecific specific = NeoForge.EVENT_BUS.post(
                new PlayerInteractEvent.EntityInteractSpecific(player, hand, target, location));
        if (specific.isCanceled()) {
            return specific.getCancellationResult();
        }
        PlayerInteractEvent.EntityInteract event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, hand, target));
        return event.isCanceled() ? event.getCancellationResult() : InteractionResult.PASS;
    }
}
