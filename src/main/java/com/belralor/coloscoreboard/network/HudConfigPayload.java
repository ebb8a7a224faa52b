/*
 * Carries the whole HUD panel configuration as one JSON string, capped at 1 MiB when written and
 * when read.
 */
package com.belralor.coloscoreboard.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Payload carrying the full HUD panel configuration as JSON.
 */
public record HudConfigPayload(String configJson) implements CustomPacketPayload {

    /**
     * The channel id both sides must register for this payload to be routed.
     */
    public static final Type<HudConfigPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("coloscoreboard", "hud_config"));

    // 1 MiB ceiling for the JSON config.
    private static final int MAX_JSON = 1024 * 1024;

    /**
     * Decoding throws on a string longer than MAX_JSON, so a malformed packet cannot make the
     * reader build an arbitrarily large string.
     */
    public static final StreamCodec<FriendlyByteBuf, HudConfigPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, pkt) -> buf.writeUtf(pkt.configJson(), MAX_JSON),
                    buf -> new HudConfigPayload(buf.readUtf(MAX_JSON))
            );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
