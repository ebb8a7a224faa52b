/*
 * Reports an action on one element of one panel as two id strings, each capped at 256 characters
 * when written and read.
 */
package com.belralor.coloscoreboard.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record PanelActionPayload(String panelId, String elementId) implements CustomPacketPayload {

    public static final Type<PanelActionPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("coloscoreboard", "panel_action"));

    /**
     * The same cap applies to both ids.
     */
    private static final int MAX_ID = 256;

    /**
     * panelId is written first and elementId second. Java evaluates constructor arguments left to
     * right, so the two readUtf calls read them back in the same order.
     */
    public static final StreamCodec<FriendlyByteBuf, PanelActionPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> { buf.writeUtf(p.panelId(), MAX_ID); buf.writeUtf(p.elementId(), MAX_ID); },
                    buf -> new PanelActionPayload(buf.readUtf(MAX_ID), buf.readUtf(MAX_ID))
            );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
