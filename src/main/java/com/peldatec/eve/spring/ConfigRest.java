package com.peldatec.eve.spring;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

/**
 * Turns on Spring MVC for the REST controllers that the web server serves under /api.
 */
@Configuration
@EnableWebMvc
public class ConfigRest {
}
