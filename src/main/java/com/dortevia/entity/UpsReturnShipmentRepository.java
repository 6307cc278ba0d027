package com.dortevia.entity;

import org.springframework.stereotype.Repository;

/**
 * The repository the modules are given for UPS return shipments. Return shipments are sent to UPS
 * as they are made and are not kept in the company database, so it stores nothing.
 */
@Repository
public class UpsReturnShipmentRepository {
}
