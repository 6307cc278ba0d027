/*
 * Lists shipped script sets, each with a stored name, a version and a class path resource, and
 * opens that resource on demand. With the constant list empty, values() returns an empty array, so
 * a loop over the constants does nothing.
 */
package com.dortevia.scripts;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * The BI scripts that ship with the program. Each constant names the scripts by their shipped name
 * (stored as biscript.fbName), gives their version (biscript.fbVersion) and a JSON resource beside
 * this class holding the list of scripts. At start-up the stored scripts are reloaded from the
 * resource when none exist under the name or their version differs.
 * <p>
 * This build ships no BI scripts, so there are no constants.
 */
public enum BiScriptVersion {
    /**
     * The lone semicolon ends an empty constant list, which Java requires before fields and a
     * constructor.
     */
    ;

    private final String fbName;
    private final int fbVersion;
    private final String resourceName;

    /**
     * Enum constructors are implicitly private, so only constants declared above can call it.
     */
    BiScriptVersion(String fbName, int fbVersion, String resourceName) {
        this.fbName = fbName;
        this.fbVersion = fbVersion;
        this.resourceName = resourceName;
    }

    public String getFbName() {
        return fbName;
    }

    public int getFbVersion() {
        return fbVersion;
    }

    /**
     * Opens the JSON resource of these scripts; the caller closes it.
     *
     * @throws FileNotFoundException when the resource is not on the class path
     */
    public InputStream getScriptInputStream() throws IOException {
        // A name without a leading slash is resolved against this class's package; one with a
        // slash is resolved from the class path root.
        InputStream stream = BiScriptVersion.class.getResourceAsStream(resourceName);
        // getResourceAsStream returns null rather than throwing when the resource is absent, so
        // the null is turned into an exception here.
        if (stream == null) {
            throw new FileNotFoundException("Script resource not found: " + resourceName);
        }
        return stream;
    }
}
