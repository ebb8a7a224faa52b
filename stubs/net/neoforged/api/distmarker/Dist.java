// Stand-in for NeoForge's Dist (NeoForge): which side a class belongs to.
package net.neoforged.api.distmarker;

public enum Dist { CLIENT, DEDICATED_SERVER }
