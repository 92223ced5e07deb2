// Stand-in for Floodgate's API (not Floodgate's code). Floodgate gives each Bedrock player a UUID
// whose most significant 64 bits are zero, and that is what this answers from.
package org.geysermc.floodgate.api;

import java.util.UUID;

public final class FloodgateApi {

    private static final FloodgateApi INSTANCE = new FloodgateApi();

    private FloodgateApi() { }

    public static FloodgateApi getInstance() { return INSTANCE; }

    /**
     * Floodgate answers this from its connected players, not from the UUID bits.
     */
    public boolean isFloodgatePlayer(UUID uuid) { return uuid.getMostSignificantBits() == 0; }
}
