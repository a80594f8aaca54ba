// Stand-in for Tensura's EvolutionScreen: where a player picks the evolution to aim for.
package io.github.manasmods.tensura.client.screen;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class EvolutionScreen extends Screen {
    public EvolutionScreen() {
        super(Component.translatable("tensura.screen.evolution"));
    }
}
