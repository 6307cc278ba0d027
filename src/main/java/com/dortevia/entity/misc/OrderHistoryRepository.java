/*
 * Reads the history entries of an order and checks whether a user wrote any, through JPQL on the
 * BaseRepository helpers.
 */
package com.dortevia.entity.misc;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.misc.OrderHistoryFpo;

import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Stores the history of the orders.
 */
@Repository
public class OrderHistoryRepository extends BaseRepository<OrderHistoryFpo> {

    public OrderHistoryRepository() {
        super(OrderHistoryFpo.class);
    }

    /**
     * @return the history of the order (OrderTypeConst id and order id), oldest first
     */
    public List<OrderHistoryFpo> findAllByOrder(int orderTypeId, int orderId) {
        // Entries with the same creation time are ordered by id.
        return find("SELECT h FROM OrderHistoryFpo h WHERE h.orderTypeId = ?1 AND h.orderId = ?2 ORDER BY h.dateCreated, h.id",
                orderTypeId, orderId);
    }

    /**
     * @return whether the user wrote any order history
     */
    public boolean existsByUserId(int userId) {
        // Only a count is run, so no history entries are loaded.
        return count("SELECT COUNT(h) FROM OrderHistoryFpo h WHERE h.userId = ?1", userId) > 0;
    }
}
