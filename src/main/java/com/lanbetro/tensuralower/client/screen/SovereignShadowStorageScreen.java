/*
 * Parses the server's JSON snapshot and builds buttons and text from it. init adds an auto-summon
 * toggle labelled with the snapshot's state and a recall-all button. It then adds buttons for each
 * element of "shadows", chosen by that row's status. render prints slot use and total upkeep, then
 * each shadow's name, rank, status and EP on the same rows. Each button keeps a payload built once
 * in init and sends that same object on every click. Actions a status does not allow are left out
 * rather than shown inactive, so a row has zero, one or two buttons.
 */
package com.lanbetro.tensuralower.client.screen;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanbetro.tensuralower.network.SovereignArmyCommandPayload;
import com.lanbetro.tensuralower.network.SovereignReleaseShadowPayload;
import com.lanbetro.tensuralower.network.SovereignRetreatShadowPayload;
import com.lanbetro.tensuralower.network.SovereignSummonShadowPayload;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Shadow Storage: one row per stored shadow from the server's snapshot, with the actions the
 * server accepts for its status, and the two army commands. The server answers every action with
 * a fresh snapshot, which reopens this screen.
 */
public final class SovereignShadowStorageScreen extends Screen {
    /**
     * Shared by init and render so button rows and text rows stay aligned.
     */
    private static final int ROW_HEIGHT = 22;

    private final JsonObject snapshot;

    public SovereignShadowStorageScreen(String json) {
        super(Component.literal("Shadow Storage"));
        // Malformed JSON or a non-object top level throws here, at construction.
        this.snapshot = JsonParser.parseString(json).getAsJsonObject();
    }

    @Override
    protected void init() {
        // The label is fixed for this screen's life; a click sends the toggle but does not relabel
        // the button.
        boolean autoSummon = snapshot.get("autoSummon").getAsBoolean();
        addButton("Auto Summon: " + (autoSummon ? "ON" : "OFF"), 10, 24,
                new SovereignArmyCommandPayload(SovereignArmyCommandPayload.TOGGLE_AUTO_SUMMON));
        addButton("Recall All", 120, 24, new SovereignArmyCommandPayload(SovereignArmyCommandPayload.RETREAT_ALL));

        int y = 50;
        // Row y advances for every shadow, so render's text rows, which also start from the top,
        // match these button rows.
        for (JsonElement element : snapshot.getAsJsonArray("shadows")) {
            JsonObject shadow = element.getAsJsonObject();
            String key = shadow.get("shadowKey").getAsString();
            // Stored shadows can be summoned or released; deployed or missing ones only recalled.
            // Recovering shadows take no action until they are stored again.
            switch (shadow.get("status").getAsString()) {
                case "STORED" -> {
                    addButton("Summon", 230, y, new SovereignSummonShadowPayload(key));
                    addButton("Release", 330, y, new SovereignReleaseShadowPayload(key));
                }
                // A single Retreat sits in the first column, so the Release column is empty on
                // these rows.
                case "DEPLOYED", "MISSING" -> addButton("Retreat", 230, y, new SovereignRetreatShadowPayload(key));
                default -> {
                }
            }
            y += ROW_HEIGHT;
        }
    }

    /**
     * Returns nothing, unlike the exchange screen's helper, as no button here is made inactive.
     */
    private void addButton(String label, int x, int y, CustomPacketPayload action) {
        addRenderableWidget(Button.builder(Component.literal(label), button -> PacketDistributor.sendToServer(action))
                .bounds(x, y, 95, 20)
                .build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, 6, 0xFFFFFF);
        // Upkeep is rounded to one decimal, so 12.34 MP/s shows as 12.3.
        graphics.drawString(font, String.format("Slots %d / %d   Upkeep %.1f MP/s",
                snapshot.get("usedSlots").getAsInt(), snapshot.get("maximumSlots").getAsInt(),
                snapshot.get("totalUpkeepPerSecond").getAsDouble()), 10, 14, 0xAAAAAA);
        // 6 pixels below the first button row at 50, so text sits beside its buttons.
        int y = 56;
        for (JsonElement element : snapshot.getAsJsonArray("shadows")) {
            JsonObject shadow = element.getAsJsonObject();
            graphics.drawString(font, String.format("%s  %s  %s  %.0f EP", shadow.get("name").getAsString(),
                    shadow.get("rank").getAsString(), shadow.get("status").getAsString(),
                    shadow.get("originalEp").getAsDouble()), 10, y, 0xFFFFFF);
            y += ROW_HEIGHT;
        }
    }
}
