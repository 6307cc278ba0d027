/*
 * Reads a bill's instruction steps in sort order, copies them into the objects sent to clients,
 * and deletes steps by an id list or by bill.
 */
package com.dortevia.entity.manufacturing;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.manufacturing.BomInstructionItemFpo;
import com.dortevia.fbo.impl.wo.BomInstructionItem;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the instruction steps of bills of materials (table bominstructionitem).
 */
@Repository
public class BomInstructionItemRepository extends BaseRepository<BomInstructionItemFpo> {

    public BomInstructionItemRepository() {
        super(BomInstructionItemFpo.class);
    }

    public List<BomInstructionItemFpo> findAllByBomId(int bomId) {
        // Id breaks ties between steps with equal sortOrder.
        return find("SELECT i FROM BomInstructionItemFpo i WHERE i.bomId = ?1 ORDER BY i.sortOrder, i.id", bomId);
    }

    /**
     * @return the steps of the bill, in step order, as the objects sent to clients
     */
    public List<BomInstructionItem> findAllObjectsByBomId(int bomId) {
        List<BomInstructionItem> list = new ArrayList<>();
        // Copies field by field, so a field not set here never reaches the client object.
        for (BomInstructionItemFpo fpo : findAllByBomId(bomId)) {
            BomInstructionItem item = new BomInstructionItem();
            item.setId(fpo.getId());
            item.setName(fpo.getName());
            item.setDescription(fpo.getDescription());
            item.setDetails(fpo.getDetails());
            item.setUrl(fpo.getUrl());
            item.setSortOrder(fpo.getSortOrder());
            item.setCustomFieldMap(fpo.getCustomFieldMap());
            list.add(item);
        }
        return list;
    }

    /**
     * Deletes the steps with the given ids; an empty list deletes nothing.
     */
    @Transactional
    public void delete(List<Integer> ids) {
        // An empty list would build an IN with no values, so null and empty both return before any
        // statement runs.
        if (ids == null || ids.isEmpty()) {
            return;
        }
        execute("DELETE FROM BomInstructionItemFpo i WHERE i.id IN ?1", ids);
    }

    @Transactional
    public void deleteByBomId(int bomId) {
        // Removes every step of the bill; a bill with no steps deletes nothing.
        execute("DELETE FROM BomInstructionItemFpo i WHERE i.bomId = ?1", bomId);
    }
}
