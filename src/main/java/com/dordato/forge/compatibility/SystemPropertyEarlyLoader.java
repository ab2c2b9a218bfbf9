package com.dordato.forge.compatibility;

public class SystemPropertyEarlyLoader {
	static {
		String earlyLoad = System.getProperty("Dordato.early.load");
		if ("true".equals(earlyLoad)) {
			System.out.println("[Dordato] Early loader activated via system property");
			installEarlyFixes();
		}
	}
	
	public static void installEarlyFixes() {
		try {
			System.out.println("[Dordato] Installing early compatibility fixes...");
			// Ensure core replacements are installed
			AggressiveModListReplacement.ensureInstalled();
			System.out.println("[Dordato] Aggressive ModList replacement installed");
			// Ensure static initializer has run
			StaticModListInitializer.ensureInitialized();
			System.out.println("[Dordato] Static ModList initializer executed");
			System.out.println("[Dordato] All early fixes installed successfully");
		} catch (Exception e) {
			System.err.println("[Dordato] Failed to install early fixes: " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Calling this ensures the class is initialized, which runs the static
	 * initializer above.
	 */
	public static void forceLoad() {
		// No-op; invoking this method triggers the static initializer above.
	}
}
