/*
 * Holds one part's record (a PartFpo), its reorder levels and its tracking list and tracking data
 * on the client. load(int) sends a part-details request, waits for the reply and hands it to
 * load(EVEvent), which takes the part and reorder levels from the reply. save copies all four
 * objects back into an outgoing event under fixed keys. Most accessors delegate straight to
 * partFpo, so partFpo must be non-null when they are called.
 */
package com.peldatec.common.data.part;

import com.peldatec.client.common.EVEManagerUtil;
import com.peldatec.common.CacheListType;
import com.peldatec.common.MethodConst;
import com.peldatec.common.data.partreorder.PartReorder;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.util.KeyConst;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbo.tracking.PartTracking;
import com.dortevia.fbo.tracking.TrackingItem;

import java.util.ArrayList;
import java.util.HashMap;

public class ClientPart {
	private ArrayList<PartTracking> trackingList;
	private HashMap<Long, ArrayList<TrackingItem>> trackingData;
	private PartReorder partReorder;
	private PartFpo partFpo;
	
	public ClientPart(){
		init();
	}

	/**
	 * Builds a fresh part record and empty tracking containers; partReorder is not touched, so
	 * clearData keeps any reorder levels already set.
	 */
	private void init(){
		partFpo = new PartFpo();
		trackingData = new HashMap<Long, ArrayList<TrackingItem>>();
		trackingList = new ArrayList<PartTracking>();
	}
	
	public void clearData() {
		init();
	}

	public void setTrackingList(ArrayList<PartTracking> trackingList) {
		this.trackingList = trackingList;
	}

	/**
	 * A null argument becomes an empty map, so trackingData stays non-null for save.
	 */
	public void setTrackingData(HashMap<Long, ArrayList<TrackingItem>> trackingData) {
		if(trackingData == null){
			this.trackingData = new HashMap<Long, ArrayList<TrackingItem>>();
		}else{
			this.trackingData = trackingData;
		}
	}
	
	/**
	 * A null event is ignored; partReorder goes in as null if it was never loaded or set.
	 */
	public void save(EVEvent event){
		if(event == null){
			return;
		}
		event.addRawObject(KeyConst.PART, partFpo);
		event.addRawObject(KeyConst.REORDER_LEVELS, partReorder);
		// put back the tracking items
		event.addRawObject(KeyConst.PART_TRACKING_LIST, trackingList);
		event.addRawObject(KeyConst.TRACKING_DATA, trackingData);
	}
	
	/**
	 * An id of 0 counts as not yet stored.
	 */
	public boolean isSaved(){
		return partFpo.getId() != 0;
	}

	/**
	 * Looks up the cached unit-of-measure entry by the part's UOM id and returns its name.
	 */
	public String getUOMNames(){
		return CacheListType.UOM.getFbData(partFpo.getUomId()).getName();
		
	}
	
	/**
	 * Blocks in sendAndWait until the reply arrives.
	 */
	public void load(int partID) {
		EVEvent event = EVEManagerUtil.getEveManager().createRequest(MethodConst.GET_PART_DETAILS);
		event.add(KeyConst.PART_ID, partID);
		EVEvent response = EVEManagerUtil.getEveManager().sendAndWait(event);
		load(response);
	}
	
	/**
	 * Replaces the part and reorder levels from the event; the tracking list and tracking data are
	 * left as they were.
	 */
	public void load(EVEvent event) {
		partFpo = event.getRawObject(KeyConst.PART, PartFpo.class);
		setPartReorder(event.getRawObject(KeyConst.REORDER_LEVELS,  PartReorder.class));
	}

	public PartFpo getPartFpo() {
		return partFpo;
	}

	public void setPartFpo(PartFpo partFpo) {
		this.partFpo = partFpo;
	}

	public boolean isConfigurable() {
		return partFpo.isConfigurable();
	}

	public void setConfigurable(boolean configurable) {
		partFpo.setConfigurable(configurable);
	}

	public PartReorder getPartReorder() {
		return partReorder;
	}

	public void setPartReorder(PartReorder partReorder) {
		this.partReorder = partReorder;
	}

	public int getDefaultBomId() {
		return partFpo.getDefaultBomId();
	}

	public int getId() {
		return partFpo.getId();
	}
	
	public void setId(final int id) {
		partFpo.setId(id);
	}

	public int getTypeId() {
		return partFpo.getTypeId();
	}
	
	public void setTypeId(final int typeId) {
		partFpo.setTypeId(typeId);
	}

	public String getNum() {
		return partFpo.getNum();
	}
	
	public String getDescription() {
		return partFpo.getDescription();
	}

	public int getUomId() {
		return partFpo.getUomId();
	}

	public int getDefaultProductId() {
		return partFpo.getDefaultProductId();
	}
	
	public void setDefaultProductId(final int defaultProductId) {
		partFpo.setDefaultProductId(defaultProductId);
	}

	public boolean isAlwaysManufacture() {
		return partFpo.isAlwaysManufacture();
	}
}
