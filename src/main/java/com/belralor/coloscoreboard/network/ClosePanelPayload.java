/*
 * Asks the receiver to close one panel, named by an id string of at most 256 characters.
 */
package com.belralor.coloscoreboard.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ClosePanelPayload(String panelId) implements CustomPacketPayload {

    public static final Type<ClosePanelPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("coloscoreboard", "close_panel"));

    /**
     * The same cap applies on write and read, so an oversized id fails at either end rather than
     * being sent or accepted.
     */
    private static final int MAX_ID = 256;

    public static final StreamCodec<FriendlyByteBuf, ClosePanelPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> buf.writeUtf(p.panelId(), MAX_ID),
                    buf -> new ClosePanelPayload(buf.readUtf(MAX_ID))
            );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
