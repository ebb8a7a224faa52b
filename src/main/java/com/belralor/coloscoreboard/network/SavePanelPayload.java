/*
 * Wraps one JSON string describing the panel layout as a custom payload identified by
 * coloscoreboard:save_panel. It uses the same single-string codec shape and length bound as the
 * overrides payload.
 */
package com.belralor.coloscoreboard.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Packet to save the panel layout.
 *
 * @param panelsJson serialized panel layout, at most {@code MAX_JSON} characters
 */
public record SavePanelPayload(String panelsJson) implements CustomPacketPayload {

    public static final Type<SavePanelPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("coloscoreboard", "save_panel"));

    private static final int MAX_JSON = 1024 * 1024;

    /**
     * Both directions pass MAX_JSON (1,048,576 characters), so a string of that length round-trips
     * and anything longer fails with an exception.
     */
    public static final StreamCodec<FriendlyByteBuf, SavePanelPayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> buf.writeUtf(payload.panelsJson(), MAX_JSON),
            buf -> new SavePanelPayload(buf.readUtf(MAX_JSON))
    );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
