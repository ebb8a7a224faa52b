// Stand-in for Minecraft's FriendlyByteBuf (Minecraft): VarInts and length-limited UTF-8 strings over a netty ByteBuf.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.nio.charset.StandardCharsets;

/**
 * Minecraft's FriendlyByteBuf extends ByteBuf and exposes every buffer method, but this stub only
 * wraps a ByteBuf and offers just VarInts, UTF-8 strings, single bytes and the readable count.
 */
public class FriendlyByteBuf {
    private static final int DEFAULT_MAX_STRING = 32767;
    private final ByteBuf buf;

    public FriendlyByteBuf(ByteBuf buf) { this.buf = buf; }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            buf.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        buf.writeByte(value);
        return this;
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new DecoderException("VarInt too big");
            byte b = buf.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    public FriendlyByteBuf writeUtf(String s) { return writeUtf(s, DEFAULT_MAX_STRING); }

    /** maxLength counts characters; the UTF-8 bytes may be at most three times that. */
    public FriendlyByteBuf writeUtf(String s, int maxLength) {
        if (s.length() > maxLength) {
            throw new EncoderException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) {
            throw new EncoderException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
        }
        writeVarInt(bytes.length);
        buf.writeBytes(bytes);
        return this;
    }

    public String readUtf() { return readUtf(DEFAULT_MAX_STRING); }

    public String readUtf(int maxLength) {
        int byteLength = readVarInt();
        if (byteLength > maxLength * 3) {
            throw new DecoderException("The received encoded string buffer length is longer than maximum allowed ("
                    + byteLength + " > " + maxLength * 3 + ")");
        }
        if (byteLength < 0) throw new DecoderException("The received encoded string buffer length is less than zero! Weird string!");
        if (byteLength > buf.readableBytes()) {
            throw new DecoderException("Not enough bytes in buffer, expected " + byteLength + ", but got " + buf.readableBytes());
        }
        String s = buf.readCharSequence(byteLength, StandardCharsets.UTF_8).toString();
        if (s.length() > maxLength) {
            throw new DecoderException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
        }
        return s;
    }

    public FriendlyByteBuf writeByte(int value) {
        buf.writeByte(value);
        return this;
    }

    public byte readByte() { return buf.readByte(); }

    public int readableBytes() { return buf.readableBytes(); }
}
