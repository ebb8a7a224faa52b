// Stand-in for NeoForge's ModContainer (NeoForge): the loaded mod handed to its constructor.
package net.neoforged.fml;

public class ModContainer {}
