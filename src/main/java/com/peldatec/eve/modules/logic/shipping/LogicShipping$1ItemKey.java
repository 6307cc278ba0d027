/*
 * Value-equal key that combines an order item id, a part-or-product id and an order type id.
 */
package com.peldatec.eve.modules.logic.shipping;

record LogicShipping$1ItemKey(int orderItemId, int partOrProductId, int orderTypeId) {
  }
