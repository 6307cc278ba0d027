/*
 * Builds the core Spring context by importing four configurations, scanning the listed packages
 * and enabling scheduling.
 */
package com.peldatec.eve.spring;

import com.peldatec.eve.Eve;
import com.peldatec.eve.MessageHandler;
import com.peldatec.eve.queue.InQueue;
import com.peldatec.eve.queue.OrderedEventQueue;
import com.peldatec.eve.queue.OutQueue;
import com.dortevia.importexport.ImportExportConfig;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.scheduling.annotation.EnableScheduling;

@Configuration
@Import({PersistenceConfig.class, ImportExportConfig.class, ApiHandlerConfig.class, ConfigRest.class})
@ComponentScan({"com.peldatec.eve.modules", "com.peldatec.fb.receiving", "com.peldatec.fb.inventory", "com.dortevia.entity",
    "com.dortevia.importexport.impl"})
@EnableScheduling
public class ConfigCore {
  @Bean
  public MessageHandler getMessageHandler() {
    // OutQueue goes first and InQueue second. Both are cast to OrderedEventQueue, so a bean of
    // another type throws ClassCastException.
    return new MessageHandler((OrderedEventQueue) SpringFactoryEve.getBean(OutQueue.class),
        (OrderedEventQueue) SpringFactoryEve.getBean(InQueue.class));
  }

  @Bean
  public Eve getEve() {
    // Delegates to SpringFactoryEve instead of constructing Eve here.
    return SpringFactoryEve.getBean(Eve.class);
  }
}
