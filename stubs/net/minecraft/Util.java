// Stand-in for the game's utilities (Minecraft): link validation, and a platform that reports links instead of starting a browser.
package net.minecraft;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

import net.minecraft.client.Minecraft;

public class Util {
    public static final class OS {
        public void openUri(URI uri) {
            Minecraft.log("[link] open " + uri);
        }
    }

    private static final OS PLATFORM = new OS();

    public static OS getPlatform() { return PLATFORM; }

    /** Parses a link from an untrusted source; only http and https are allowed. */
    public static URI parseAndValidateUntrustedUri(String text) throws URISyntaxException {
        URI uri = new URI(text);
        String scheme = uri.getScheme();
        if (scheme == null) throw new URISyntaxException(text, "Missing protocol in URI");
        String s = scheme.toLowerCase(Locale.ROOT);
        if (!s.equals("http") && !s.equals("https")) throw new URISyntaxException(text, "Unsupported protocol in URI");
        return uri;
    }
}
