/*
 * Turns part tracking records into PartTracking objects. getPartTracking loads the tracking rows
 * linked to one part, converts each one, and can add how often each tracking is used. The two
 * static converters copy fields from either a transformer row or a PartTrackingFpo into a new
 * PartTrackingImpl.
 */
package com.peldatec.eve.modules.logic.inventory;

import com.peldatec.eve.modules.ImplController;
import com.dortevia.fbdata.inventory.PartTrackingFpo;
import com.dortevia.fbdata.transformers.part.PartTrackingPrimaryTransformer;
import com.dortevia.fbo.impl.tracking.PartTrackingImpl;
import com.dortevia.fbo.tracking.PartTracking;
import com.dortevia.sdk.constants.tracking.PartTrackingTypeConst;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Business logic for part tracking
 */
@Service
public class LogicPartTracking extends ImplController {

	public List<PartTracking> getPartTracking(int partId, boolean getUsageCount) {
		List<PartTracking> partTrackingList = new ArrayList<>();
		List<PartTrackingPrimaryTransformer> partTrackingFpoList = getPartTrackingRepository().findAllByPartId(partId);
		for (PartTrackingPrimaryTransformer partTrackingTransformer: partTrackingFpoList) {
			PartTracking partTracking = getPartTrackingObject(partTrackingTransformer);
			if (getUsageCount) {
				// Usage counts cost one repository call per tracking, so they are fetched only
				// when getUsageCount is true.
				partTracking.setUsageCount(getPartToTrackingRepository().getTrackingUsage(partTracking.getID()));
			}
			partTrackingList.add(partTracking);
		}
		return partTrackingList;
	}


	/**
	 * get a PartTracking object from a PartTrackingPrimaryTransformer
	 *
	 * @return a PartTracking object
	 */
	public static PartTracking getPartTrackingObject(PartTrackingPrimaryTransformer partTrackingTransformer) {
		PartTracking partTracking = new PartTrackingImpl();
		partTracking.setID(partTrackingTransformer.getId());
		partTracking.setName(partTrackingTransformer.getName());
		partTracking.setAbbr(partTrackingTransformer.getAbbr());
		partTracking.setDescription(partTrackingTransformer.getDescription());
		partTracking.setSortOrder(partTrackingTransformer.getSortOrder());
		// The stored numeric type id is mapped to its PartTrackingTypeConst.
		partTracking.setTrackingType(PartTrackingTypeConst.getConst(partTrackingTransformer.getTypeId()));
		partTracking.setActive(partTrackingTransformer.isActiveFlag());
		partTracking.setGs1Code(partTrackingTransformer.getGs1Code());
		partTracking.setPrimary(partTrackingTransformer.isPrimaryFlag());
		// The primary flag and next value are set only from the transformer. The PartTrackingFpo
		// overload below does not set them.
		partTracking.setNextValue(partTrackingTransformer.getNextValue());
		return partTracking;
	}

	/**
	 * get a PartTracking object from a PartTrackingFpo database object
	 *
	 * @return a PartTracking object
	 */
	public static PartTracking getPartTrackingObject(PartTrackingFpo partTrackingFpo) {
		PartTracking partTracking = new PartTrackingImpl();
		partTracking.setID(partTrackingFpo.getId());
		partTracking.setName(partTrackingFpo.getName());
		partTracking.setAbbr(partTrackingFpo.getAbbr());
		partTracking.setDescription(partTrackingFpo.getDescription());
		partTracking.setSortOrder(partTrackingFpo.getSortOrder());
		// Same field mapping as the transformer overload, including the type-id lookup, up to the
		// GS1 code.
		partTracking.setTrackingType(PartTrackingTypeConst.getConst(partTrackingFpo.getTypeId()));
		partTracking.setActive(partTrackingFpo.isActiveFlag());
		partTracking.setGs1Code(partTrackingFpo.getGs1Code());
		return partTracking;
	}
}
