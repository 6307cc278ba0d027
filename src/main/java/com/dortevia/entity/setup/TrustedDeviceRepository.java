package com.dortevia.entity.setup;

import org.springframework.stereotype.Repository;

/**
 * The repository the modules are given for the devices users have marked as trusted when they
 * sign in with a second factor. The server keeps no such records of its own; the bean exists so
 * that every module can be wired with it.
 */
@Repository
public class TrustedDeviceRepository {
}
