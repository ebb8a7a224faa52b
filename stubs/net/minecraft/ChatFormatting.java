// Stand-in for Minecraft's ChatFormatting (Minecraft): removal of section-sign formatting codes.
package net.minecraft;

import java.util.regex.Pattern;
import javax.annotation.Nullable;

public final class ChatFormatting {
    private static final Pattern CODE = Pattern.compile("(?i)\u00a7[0-9a-fk-or]");

    private ChatFormatting() {}

    @Nullable
    public static String stripFormatting(@Nullable String text) {
        return text == null ? null : CODE.matcher(text).replaceAll("");
    }
}
