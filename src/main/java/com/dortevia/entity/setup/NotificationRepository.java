package com.dortevia.entity.setup;

import org.springframework.stereotype.Repository;

/**
 * The repository the modules are given for stored notifications. The server keeps no notification
 * records of its own: notifications reach the clients as events. The bean exists so that every
 * module can be wired with it.
 */
@Repository
public class NotificationRepository {
}
