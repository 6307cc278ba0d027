/*
 * Opens one logged-in client session for the class and checks the client's shared-list cache and
 * its object repository against a running server. Shared lists are registered, read, and then
 * watched as they catch up after a discount is saved and deleted on the server. Those updates
 * arrive on their own schedule, so each check after a write waits with ClientSession.await until
 * the cache shows the change. Single objects are registered by a source id and a method, decoded
 * into a tree model, and reported to their change listeners when they arrive.
 */
package com.peldatec.client.repository;

import com.peldatec.client.common.ClientSession;
import com.peldatec.client.common.EVEManagerImpl;
import com.peldatec.common.CacheListType;
import com.peldatec.common.MethodConst;
import com.peldatec.common.data.discount.Discount;
import com.peldatec.eve.modules.QBClassModule;
import com.peldatec.util.Money;
import com.dortevia.fbdata.sales.DiscountFpo;
import com.dortevia.sdk.constants.ItemAdjustTypeConst;

import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.tree.DefaultTreeModel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The client's copies of the server's shared lists and single objects, loaded over a logged-in
 * connection and kept up to date by the server's broadcasts.
 */
class FBDataCacheImplTest {

    private static EVEManagerImpl manager;

    @BeforeAll
    static void connect() throws Exception {
        // One connection serves both tests and is closed after the class.
        manager = ClientSession.open();
    }

    @AfterAll
    static void disconnect() {
        manager.disconnect();
    }

    @Test
    void sharedListsAreLoadedAndFollowTheServersChanges() throws Exception {
        FBDataCache cache = manager.getCacheFBData();
        // The lists are registered before they are read.
        cache.registerList();
        assertTrue(cache.getList(CacheListType.CURRENCY).stream().anyMatch(currency -> "USD".equals(currency.getCode())));
        assertEquals("USD", cache.getData(CacheListType.CURRENCY, 1).getCode());

        // The nanoTime suffix keeps the name new on every run, because a discount with a duplicate
        // name is refused.
        String name = "Cache discount " + System.nanoTime();
        Discount discount = new Discount(manager);
        discount.setName(name);
        discount.setTypeID(ItemAdjustTypeConst.AMOUNT.getId());
        discount.setAmount(new Money(3));
        assertTrue(discount.save(), discount.getErrorMessage());
        int id = discount.getID();
        // The save returns before the server's broadcast reaches the cache, so the test waits for
        // the id to appear instead of reading it at once.
        ClientSession.await(() -> cache.getData(CacheListType.DISCOUNT, id) != null);
        DiscountFpo cached = cache.getData(CacheListType.DISCOUNT, id);
        assertEquals(name, cached.getName());
        assertEquals(new Money(3), cached.getAmount());

        assertTrue(discount.delete(), discount.getErrorMessage());
        // Deletion is broadcast too. The entry must leave both the lookup by id and the list.
        ClientSession.await(() -> cache.getData(CacheListType.DISCOUNT, id) == null);
        assertFalse(cache.getList(CacheListType.DISCOUNT).stream().anyMatch(d -> d.getId() == id));
    }

    @Test
    void singleObjectsAreLoadedOnDemandAndTellTheirListeners() throws Exception {
        ObjectRepository repository = manager.getRepository();
        int tree = QBClassModule.SOURCE_TREE_LIST;
        // Registering the tree source loads it, and it is read back decoded as a DefaultTreeModel.
        repository.registerSource(tree, 0, MethodConst.GET_QBCLASS_TREE);
        assertTrue(repository.getDecodedData(tree) instanceof DefaultTreeModel);

        // a listener of a source not loaded yet has it requested and is told when it arrives
        repository.registerSource(tree, 0, MethodConst.GET_QBCLASS_TREE);
        AtomicInteger changes = new AtomicInteger();
        repository.addChangeListener(tree, new DataChangeListener() {
            @Override
            public void dataChanged() {
                changes.incrementAndGet();
            }

            @Override
            public boolean isAlive() {
                return true;
            }
        });
        // The wait ends once the listener has been told of exactly one change.
        ClientSession.await(() -> changes.get() == 1);
        assertTrue(repository.getDecodedData(tree) instanceof DefaultTreeModel);

        // An id that was never registered gives null.
        assertNull(repository.getData(tree + 1));
    }
}
