// Stand-in for Mojang Brigadier's CommandNode: a literal word or an argument in the command tree.
package com.mojang.brigadier.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;

public class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type;
    private final Command<S> command;
    private final Predicate<S> requirement;
    private final List<CommandNode<S>> children = new ArrayList<>();

    /** A literal when type is null, else an argument named name. */
    public CommandNode(String name, ArgumentType<?> type, Command<S> command, Predicate<S> requirement) {
        this.name = name;
        this.type = type;
        this.command = command;
        this.requirement = requirement;
    }

    public String getName() {
        return name;
    }

    public ArgumentType<?> getType() {
        return type;
    }

    public Command<S> getCommand() {
        return command;
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    public List<CommandNode<S>> getChildren() {
        return children;
    }

    /** A child of a name already here is merged into it: its children join, its command fills a gap. */
    public void addChild(CommandNode<S> child) {
        for (int i = 0; i < children.size(); i++) {
            CommandNode<S> existing = children.get(i);
            if (existing.name.equals(child.name)) {
                // An existing command is kept here; Brigadier replaces it with the incoming node's
                // command.
                CommandNode<S> merged = existing.command == null && child.command != null
                        ? new CommandNode<>(existing.name, existing.type, child.command, existing.requirement) : existing;
                merged.children.addAll(merged == existing ? List.of() : existing.children);
                child.children.forEach(merged::addChild);
                children.set(i, merged);
                return;
            }
        }
        children.add(child);
    }
}
