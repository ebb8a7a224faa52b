/*
 * A field-less signal on the "client_hello" channel: nothing is written, so the packet's arrival
 * alone is the message.
 */
package com.belralor.coloscoreboard.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Zero-byte hello payload. No fields, no payload data.
 */
public record ClientHelloPayload() implements CustomPacketPayload {

    /**
     * Every decode returns this shared instance, since the payload has no state that could tell
     * instances apart.
     */
    public static final ClientHelloPayload INSTANCE = new ClientHelloPayload();
    public static final Type<ClientHelloPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("coloscoreboard", "client_hello"));

    /**
     * Encoding writes nothing and decoding reads nothing, so the packet body is empty.
     */
    public static final StreamCodec<FriendlyByteBuf, ClientHelloPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, pkt) -> { /* zero bytes */ },
                    buf -> INSTANCE
            );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
