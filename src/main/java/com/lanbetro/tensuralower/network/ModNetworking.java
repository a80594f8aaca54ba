/*
 * Registers every custom network payload of the mod with NeoForge, on one registrar tagged with a
 * single version string. Each registration ties together three things from a payload record: its
 * TYPE id, its STREAM_CODEC for writing and reading bytes, and its static handle method that runs
 * when the payload arrives. playToClient entries are payloads the server sends and the client
 * handles. playToServer entries are requests the client sends and the server handles. Fourteen
 * payloads go to the client and eight go to the server.
 */
package com.lanbetro.tensuralower.network;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class ModNetworking {

    /**
     * NeoForge compares this version between the two ends for the payloads registered below, so
     * change it whenever any payload's codec layout changes.
     */
    private static final String NETWORK_VERSION = "1";

    /**
     * Static-only holder; never instantiated.
     */
    private ModNetworking() {}

    /**
     * Must run while the registration event is being fired. A payload that is missing here has no
     * codec or handler, and cannot be sent or received.
     */
    public static void register(final RegisterPayloadHandlersEvent event) {
        // All payloads below share this registrar, so they all carry the same version.
        PayloadRegistrar registrar = event.registrar(NETWORK_VERSION);
        // Client-bound: the server encodes this with the codec, and the client decodes it and
        // calls handle.
        registrar.playToClient(
                OreDetectorStatePayload.TYPE,
                OreDetectorStatePayload.STREAM_CODEC,
                OreDetectorStatePayload::handle
        );
        registrar.playToClient(
                SovereignShadowStoragePayload.TYPE,
                SovereignShadowStoragePayload.STREAM_CODEC,
                SovereignShadowStoragePayload::handle
        );
        registrar.playToClient(
                SovereignShadowVisualPayload.TYPE,
                SovereignShadowVisualPayload.STREAM_CODEC,
                SovereignShadowVisualPayload::handle
        );
        // Server-bound: the client sends it, and the server handlers shown here take the sending
        // player from context.player().
        registrar.playToServer(
                SovereignSummonShadowPayload.TYPE,
                SovereignSummonShadowPayload.STREAM_CODEC,
                SovereignSummonShadowPayload::handle
        );
        registrar.playToServer(
                SovereignRetreatShadowPayload.TYPE,
                SovereignRetreatShadowPayload.STREAM_CODEC,
                SovereignRetreatShadowPayload::handle
        );
        registrar.playToServer(
                SovereignReleaseShadowPayload.TYPE,
                SovereignReleaseShadowPayload.STREAM_CODEC,
                SovereignReleaseShadowPayload::handle
        );
        registrar.playToServer(
                SovereignArmyCommandPayload.TYPE,
                SovereignArmyCommandPayload.STREAM_CODEC,
                SovereignArmyCommandPayload::handle
        );
        // The exchange view goes to the client here, and the client's reply comes back through
        // SovereignShadowExchangeActionPayload, registered below.
        registrar.playToClient(
                SovereignShadowExchangePayload.TYPE,
                SovereignShadowExchangePayload.STREAM_CODEC,
                SovereignShadowExchangePayload::handle
        );
        registrar.playToServer(
                SovereignShadowExchangeActionPayload.TYPE,
                SovereignShadowExchangeActionPayload.STREAM_CODEC,
                SovereignShadowExchangeActionPayload::handle
        );
        registrar.playToClient(
                MagicSenseNightVisionPayload.TYPE,
                MagicSenseNightVisionPayload.STREAM_CODEC,
                MagicSenseNightVisionPayload::handle
        );
        registrar.playToClient(
                OpenEvolutionSelectionPayload.TYPE,
                OpenEvolutionSelectionPayload.STREAM_CODEC,
                OpenEvolutionSelectionPayload::handle
        );
        registrar.playToClient(
                PresenceSenseScanPayload.TYPE,
                PresenceSenseScanPayload.STREAM_CODEC,
                PresenceSenseScanPayload::handle
        );
        registrar.playToClient(
                InfinitySensePayload.TYPE,
                InfinitySensePayload.STREAM_CODEC,
                InfinitySensePayload::handle
        );
        registrar.playToClient(
                BlackSwordsmanThreatPayload.TYPE,
                BlackSwordsmanThreatPayload.STREAM_CODEC,
                BlackSwordsmanThreatPayload::handle
        );
        registrar.playToClient(
                PinkGluttonVisualPayload.TYPE,
                PinkGluttonVisualPayload.STREAM_CODEC,
                PinkGluttonVisualPayload::handle
        );
        registrar.playToClient(
                TempterAnalysisPayload.TYPE,
                TempterAnalysisPayload.STREAM_CODEC,
                TempterAnalysisPayload::handle
        );
        registrar.playToClient(
                WitchKnightCorLeonisPayload.TYPE,
                WitchKnightCorLeonisPayload.STREAM_CODEC,
                WitchKnightCorLeonisPayload::handle
        );
        registrar.playToClient(
                WitchKnightProvidencePayload.TYPE,
                WitchKnightProvidencePayload.STREAM_CODEC,
                WitchKnightProvidencePayload::handle
        );
        registrar.playToClient(
                WitchKnightReturnVisualPayload.TYPE,
                WitchKnightReturnVisualPayload.STREAM_CODEC,
                WitchKnightReturnVisualPayload::handle
        );
        // The last three entries are also client-to-server requests.
        registrar.playToServer(
                RecallDemonSwordPayload.TYPE,
                RecallDemonSwordPayload.STREAM_CODEC,
                RecallDemonSwordPayload::handle
        );
        registrar.playToServer(
                BlackFormPropulsionPayload.TYPE,
                BlackFormPropulsionPayload.STREAM_CODEC,
                BlackFormPropulsionPayload::handle
        );
        registrar.playToServer(
                BlackFormPropulsionBoostPayload.TYPE,
                BlackFormPropulsionBoostPayload.STREAM_CODEC,
                BlackFormPropulsionBoostPayload::handle
        );
    }
}
