// Stand-in for Minecraft 1.21.1's EntityArgument: a command argument naming one player, by name or @s.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public final class EntityArgument {
    private EntityArgument() {}

    /** The word is kept as typed and found among the online players when the command runs. */
    public static ArgumentType<String> player() {
        return word -> word;
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        String selector = context.getArgument(name, String.class);
        ServerPlayer player = selector.equals("@s") ? context.getSource().getPlayer()
                : context.getSource().getServer().getPlayerList().getPlayerByName(selector);
        if (player == null) {
            throw new CommandSyntaxException("argument.entity.notfound.player", null, -1);
        }
        return player;
    }
}
