/*
 * Carries a popup's message, icon and hex color string as a custom network payload identified by
 * the coloscoreboard:popup type. The codec writes the three strings in a fixed order, and the
 * decoder must read them back in that same order.
 */
package com.belralor.coloscoreboard.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record PopupPayload(String message, String icon, String hexColor) implements CustomPacketPayload {

    public static final Type<PopupPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("coloscoreboard", "popup"));

    public static final StreamCodec<FriendlyByteBuf, PopupPayload> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> {
                buf.writeUtf(pkt.message);
                buf.writeUtf(pkt.icon);
                buf.writeUtf(pkt.hexColor);
            },
            buf -> new PopupPayload(buf.readUtf(), buf.readUtf(), buf.readUtf())
    );

    /**
     * Message-only form: icon and hexColor are sent as empty strings.
     */
    public PopupPayload(String message) { this(message, "", ""); }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
