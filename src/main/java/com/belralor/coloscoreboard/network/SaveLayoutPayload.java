/*
 * Wraps one JSON string of panel overrides as a custom payload identified by
 * coloscoreboard:save_layout. Encoding and decoding share the same length bound, so sender and
 * receiver agree on the largest string accepted.
 */
package com.belralor.coloscoreboard.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Packet to save the panel overrides.
 *
 * @param overridesJson serialized panel overrides, at most {@code MAX_JSON} characters
 */
public record SaveLayoutPayload(String overridesJson) implements CustomPacketPayload {

    public static final Type<SaveLayoutPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("coloscoreboard", "save_layout"));

    /**
     * 1024 * 1024 = 1,048,576 characters, far above the default writeUtf/readUtf limit.
     */
    private static final int MAX_JSON = 1024 * 1024;

    /**
     * writeUtf refuses a longer string and readUtf rejects a longer incoming length, each by
     * throwing.
     */
    public static final StreamCodec<FriendlyByteBuf, SaveLayoutPayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> buf.writeUtf(payload.overridesJson(), MAX_JSON),
            buf -> new SaveLayoutPayload(buf.readUtf(MAX_JSON))
    );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
