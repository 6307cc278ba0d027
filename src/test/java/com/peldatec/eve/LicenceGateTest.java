/*
 * Checks that Eve.start fails with an FbiException saying "Invalid License Key." both with no keys
 * set and with a name, licence key and activation key set and saved; the keys are cleared after
 * each test.
 */
package com.peldatec.eve;

import com.peldatec.eve.spring.SpringFactoryEve;
import com.peldatec.util.ServerProperties;
import com.dortevia.util.FbiException;
import com.dortevia.util.PropertyConst;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The start of the server stops at the licence check: no key, or any key entered, is refused before
 * anything else is started.
 */
class LicenceGateTest {

    /**
     * Removed and saved after each test, so keys saved by one test are not on disk for the next.
     */
    @AfterEach
    void clearKeys() {
        ServerProperties.removeProperty(PropertyConst.REGISTER_NAME.getName());
        ServerProperties.removeProperty(PropertyConst.LICENSE_KEY.getName());
        ServerProperties.removeProperty(PropertyConst.ACTIVATION_KEY.getName());
        ServerProperties.saveProperties();
    }

    @Test
    void startWithoutKeysIsRefused() {
        Eve eve = SpringFactoryEve.getBean(Eve.class);
        FbiException refusal = assertThrows(FbiException.class, eve::start);
        assertEquals("Invalid License Key.", refusal.getMessage());
    }

    @Test
    void startWithEnteredKeysIsRefused() {
        ServerProperties.setProperty(PropertyConst.REGISTER_NAME, "Test Company");
        ServerProperties.setProperty(PropertyConst.LICENSE_KEY, "ABCDE-FGHIJ-KLMNO-PQRST");
        ServerProperties.setProperty(PropertyConst.ACTIVATION_KEY, "12345-67890");
        // Saved before the start, so the refusal holds for keys that are stored and not only set
        // in memory.
        ServerProperties.saveProperties();
        FbiException refusal = assertThrows(FbiException.class, SpringFactoryEve.getBean(Eve.class)::start);
        assertEquals("Invalid License Key.", refusal.getMessage());
    }
}
