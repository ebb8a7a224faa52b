// Stand-in for NeoForge's OnlyIn (NeoForge): marks a client- or server-only class (no effect here).
package net.neoforged.api.distmarker;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface OnlyIn {
    Dist value();
}
