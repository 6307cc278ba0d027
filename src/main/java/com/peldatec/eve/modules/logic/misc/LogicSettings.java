/*
 * Handles settings data for FOB points and integrated applications, mostly by passing calls to
 * repositories. Deleting a FOB point clears both its stored row and its entry in the server cache.
 * The static getFobPoint reads only from that cache, with no repository call. Integrated apps are
 * listed as search rows whose status id is turned into a readable status name.
 */
package com.peldatec.eve.modules.logic.misc;

import com.peldatec.common.CacheListType;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.modules.ImplController;
import com.dortevia.fbdata.general.IntegratedAppFpo;
import com.dortevia.fbdata.general.IntegratedAppSearch;
import com.dortevia.fbdata.general.IntegratedAppSearchImpl;
import com.dortevia.fbdata.shipping.FobPointFpo;
import com.dortevia.sdk.constants.IntegratedApplicationStatusConst;
import com.dortevia.util.annotation.transactional.FbReadOnlyTransactional;
import com.dortevia.util.annotation.transactional.FbTransactional;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class LogicSettings extends ImplController {
    /**
     * Deletes the FOB point and removes it from the cache.
     *
     * @param fobPointId int
     */
    @FbTransactional
    public void deleteFobPoint(int fobPointId) {
        getFobPointRepository().delete(fobPointId);
        // The cache is cleared after the repository delete, so getFobPoint no longer returns the
        // deleted point.
        ServerCache.removeCacheObject(CacheListType.FOB_POINT, fobPointId);
    }

    /**
     * Gets the integrated application list, with status translations
     *
     * @return the integrated apps
     */
    @FbReadOnlyTransactional
    public List<IntegratedAppSearch> getIntegratedApps() {
        List<IntegratedAppSearch> searchList = new ArrayList<>();
        // Each entity is copied field by field into a new search row, keeping the repository's
        // order.
        for (IntegratedAppFpo integratedAppFpo : getIntegratedAppRepository().getIntegratedAppsWithStatusName()) {
            IntegratedAppSearchImpl integratedAppSearch = new IntegratedAppSearchImpl();
            integratedAppSearch.setId(integratedAppFpo.getId());
            integratedAppSearch.setName(integratedAppFpo.getName());
            integratedAppSearch.setLastActivity(integratedAppFpo.getLastActivity());
            // A status id with no matching constant gives null, and that row's status is then left
            // unset.
            IntegratedApplicationStatusConst status = IntegratedApplicationStatusConst.getConstant(integratedAppFpo.getStatusId());
            if (status != null) {
                integratedAppSearch.setStatus(status.getName());
            }
            searchList.add(integratedAppSearch);
        }
        return searchList;
    }

    /**
     * Delete integrated apps
     *
     * @param nameList apps to delete
     */
    @FbTransactional
    public void deleteIntegratedApps(List<String> nameList) {
        // Apps are chosen by name rather than id, all in one repository call.
        getIntegratedAppRepository().deleteByNames(nameList);
    }

    /**
     * Update status of the selected integrated apps.
     *
     * @param nameList integrated app names
     * @param status   to update
     */
    @FbTransactional
    public void updateStatus(List<String> nameList, IntegratedApplicationStatusConst status) {
        // Every named app gets the same status in one bulk update.
        getIntegratedAppRepository().updateStatus(nameList, status);
    }

    @FbReadOnlyTransactional
    public List<FobPointFpo> getAllFobPoints() {
        return getFobPointRepository().findAll();
    }

    /**
     * This is static and served entirely from the FOB point cache, with no transaction.
     */
    public static FobPointFpo getFobPoint(String name) {
        // Matches the name case-insensitively, so "Origin" and "ORIGIN" find the same point.
        return CacheListType.FOB_POINT.getByPropertyIgnoreCase(name, FobPointFpo::getName);
    }
}
