/*
 * Parses the server's JSON snapshot once and turns it into buttons and text. init puts a cancel
 * button at the top, then adds an Exchange and a Return button on a 22-pixel row for each element
 * of "anchors". render prints a status line, then each anchor's name, rank, dimension and rounded
 * coordinates beside those rows. Every button sends the server a
 * SovereignShadowExchangeActionPayload holding an action constant and a shadowKey; the screen only
 * reads the snapshot.
 */
package com.lanbetro.tensuralower.client.screen;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanbetro.tensuralower.network.SovereignShadowExchangeActionPayload;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Shadow Exchange: one row per exchange anchor from the server's snapshot, each with Exchange
 * (when its destination is available) and Return, plus a button that cancels the preparation.
 * Closing the screen leaves the preparation running, as only the cancel action stops it.
 */
public final class SovereignShadowExchangeScreen extends Screen {
    /**
     * Shared by init and render so each text row lines up with its buttons; a 20-pixel button
     * leaves a 2-pixel gap.
     */
    private static final int ROW_HEIGHT = 22;

    private final JsonObject snapshot;

    public SovereignShadowExchangeScreen(String json) {
        super(Component.literal("Shadow Exchange"));
        // Malformed JSON, or a top level that is not an object, throws here, so a bad snapshot
        // fails when the screen is built.
        this.snapshot = JsonParser.parseString(json).getAsJsonObject();
    }

    @Override
    protected void init() {
        // Cancel concerns the preparation, not one anchor, so it carries an empty key.
        addButton("Cancel Preparation", 10, 24, SovereignShadowExchangeActionPayload.CANCEL_PREPARATION, "");

        int y = 50;
        for (JsonElement element : snapshot.getAsJsonArray("anchors")) {
            JsonObject anchor = element.getAsJsonObject();
            String key = anchor.get("shadowKey").getAsString();
            // An unavailable anchor still gets an Exchange button, only inactive, so every row
            // keeps the same shape; Return stays active.
            addButton("Exchange", 230, y, SovereignShadowExchangeActionPayload.EXCHANGE, key).active =
                    anchor.get("available").getAsBoolean();
            addButton("Return", 330, y, SovereignShadowExchangeActionPayload.RETURN, key);
            y += ROW_HEIGHT;
        }
    }

    /**
     * Returns the button so callers can set active; at width 95, columns at x 230 and 330 end at
     * 325 and 425, leaving a 5-pixel gap.
     */
    private Button addButton(String label, int x, int y, String action, String shadowKey) {
        return addRenderableWidget(Button.builder(Component.literal(label),
                        button -> PacketDistributor.sendToServer(new SovereignShadowExchangeActionPayload(action, shadowKey)))
                .bounds(x, y, 95, 20)
                .build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Called before any text is drawn, because the parent paints the background first and
        // would cover earlier text.
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, 6, 0xFFFFFF);
        // Ticks become seconds at 20 per second: 200 remaining ticks show as "Ready in 10.0s".
        graphics.drawString(font, String.format("Anchors %d / %d   MP %.0f / %.0f   Cost %.0f   Ready in %.1fs",
                snapshot.get("currentAnchors").getAsInt(), snapshot.get("maximumAnchors").getAsInt(),
                snapshot.get("currentMagicules").getAsDouble(), snapshot.get("maximumMagicules").getAsDouble(),
                snapshot.get("activationCost").getAsDouble(),
                snapshot.get("preparationRemainingTicks").getAsLong() / 20.0D), 10, 14, 0xAAAAAA);
        // Starts at 56, 6 pixels below the first button row at 50, and steps by the same
        // ROW_HEIGHT.
        int y = 56;
        for (JsonElement element : snapshot.getAsJsonArray("anchors")) {
            JsonObject anchor = element.getAsJsonObject();
            graphics.drawString(font, String.format("%s  %s  %s (%.0f, %.0f, %.0f)", anchor.get("name").getAsString(),
                    anchor.get("rank").getAsString(), anchor.get("dimension").getAsString(), anchor.get("x").getAsDouble(),
                    anchor.get("y").getAsDouble(), anchor.get("z").getAsDouble()), 10, y, 0xFFFFFF);
            y += ROW_HEIGHT;
        }
    }
}
