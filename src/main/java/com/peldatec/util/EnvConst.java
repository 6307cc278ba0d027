package com.peldatec.util;

/**
 * Switches read from environment variables of the same name, for testing and for special
 * installations.
 */
public enum EnvConst {

    /** The client offers the update on every login, even when the server sees no need. */
    FishbowlAlwaysUpdate,
    /** Milliseconds the REST client waits before each request, to try slow networks. */
    FishbowlSimulateNetworkLag,
    /** The server runs as a hosted installation: updates are applied without asking. */
    HostedServer,
    /** The maker's support staff runs this installation: support sessions last longer. */
    SupportEmployee;

    /**
     * The variable's value; null when it is not set.
     */
    public String getValue() {
        return System.getenv(name());
    }

    /**
     * True when the variable is set to "true", in any letter case.
     */
    public boolean getBoolean() {
        return Boolean.parseBoolean(getValue());
    }

    /**
     * The variable as a number; 0 when it is not set or blank.
     *
     * @throws NumberFormatException when it is set to something other than a number
     */
    public int getInt() {
        String value = getValue();
        if (value == null || value.isBlank()) {
            return 0;
        }
        return Integer.parseInt(value.trim());
    }
}
