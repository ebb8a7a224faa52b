/*
 * Carries chat filter rules as one JSON string on a custom network channel. The codec writes and
 * reads the string with a 1 MiB character cap.
 */
package com.belralor.coloscoreboard.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Payload carrying the chat filter rules as JSON.
 */
public record ChatFilterConfigPayload(String rulesJson) implements CustomPacketPayload {

    /**
     * The channel id both sides must register for this payload to be routed.
     */
    public static final Type<ChatFilterConfigPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("coloscoreboard", "chat_filter_config"));

    // 1 MiB ceiling — same as HudConfigPayload.
    private static final int MAX_JSON = 1024 * 1024;

    /**
     * readUtf with the cap throws on a longer incoming string instead of decoding it.
     */
    public static final StreamCodec<FriendlyByteBuf, ChatFilterConfigPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, pkt) -> buf.writeUtf(pkt.rulesJson(), MAX_JSON),
                    buf -> new ChatFilterConfigPayload(buf.readUtf(MAX_JSON))
            );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
