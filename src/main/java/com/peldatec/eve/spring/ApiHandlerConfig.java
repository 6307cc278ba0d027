package com.peldatec.eve.spring;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;

/**
 * Handlers in com.dortevia.sapi.impl are registered lazily, so each is created only when first
 * requested.
 */
@Configuration
@ComponentScan({ "com.dortevia.sapi.impl" })
@Lazy
public class ApiHandlerConfig {
}
