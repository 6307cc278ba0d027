/*
 * Service logic for bills of materials (BOMs): paged search, build statistics, saving, duplicating
 * and deleting BOMs, plus a few static helpers for defaults and quantity checks. saveBom is the
 * central path. It validates configuration, stage recursion and number uniqueness, then writes the
 * BOM record, its default locations, instructions, item groups and items, and finally part
 * defaults, memos and the shared BOM cache in ServerCache. Most steps depend on the BOM id being
 * set on the BOM object after the record is saved, and items depend on the group-id map built when
 * groups are saved. deleteBom removes the same child records in reverse and drops the cache entry.
 */
package com.peldatec.eve.modules.logic.manufacturing;

import com.peldatec.common.CacheListType;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.logic.ObjectManager;
import com.peldatec.eve.modules.logic.extra.LogicImage;
import com.peldatec.eve.modules.logic.extra.LogicMemo;
import com.peldatec.fb.util.SearchResults;
import com.peldatec.util.DateUtil;
import com.peldatec.util.FbiMessage;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Quantity;
import com.peldatec.util.Util;
import com.peldatec.util.UtilFbiMessage;
import com.dortevia.bom.NonRecursiveNode;
import com.dortevia.bom.NonRecursiveTree;
import com.dortevia.fbdata.manufacture.BOMCache;
import com.dortevia.fbdata.manufacture.BOMCacheImpl;
import com.dortevia.fbdata.manufacturing.BomFpo;
import com.dortevia.fbdata.manufacturing.BomInstructionItemFpo;
import com.dortevia.fbdata.manufacturing.BomItemFpo;
import com.dortevia.fbdata.manufacturing.BomItemGroupFpo;
import com.dortevia.fbdata.manufacturing.BomItemToLocationFpo;
import com.dortevia.fbdata.manufacturing.BomToLocationFpo;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbdata.transformers.SearchResultsTransformer;
import com.dortevia.fbdata.transformers.manufacturing.BomListTransformer;
import com.dortevia.fbdata.transformers.manufacturing.BomSearchTransformer;
import com.dortevia.fbdata.transformers.manufacturing.BomStatisticsTransformer;
import com.dortevia.fbdata.transformers.part.BomPartDataTransformer;
import com.dortevia.fbo.CustomField;
import com.dortevia.fbo.Location;
import com.dortevia.fbo.impl.wo.BOMImpl;
import com.dortevia.fbo.impl.wo.BomInstructionItem;
import com.dortevia.fbo.wo.BOM;
import com.dortevia.fbo.wo.BOMItem;
import com.dortevia.fbo.wo.BOMItemGroup;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.TableConst;
import com.dortevia.sdk.constants.wo.BOMAutoCreateTypeConst;
import com.dortevia.sdk.constants.wo.BOMItemTypeConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.annotation.transactional.FbReadOnlyTransactional;
import com.dortevia.util.annotation.transactional.FbTransactional;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LogicBom extends ImplController {

    @Autowired
    private ObjectManager objectManager;

    @Autowired
    private LogicImage logicImage;

    @Autowired
    private LogicMemo logicMemo;


    /**
     * Copies each repository row into a BOMCacheImpl. The total count from the repository is
     * passed on separately from the row list, so a page of recordCount rows starting at
     * startRecord still carries the full match count.
     */
    @FbReadOnlyTransactional
    public SearchResults<BOMCache> getBomSearchList(final int startRecord, final int recordCount, final String bomNum, final String bomDesc, final String user, final String active, final String containingItemDesc, final String containingPartNum, final String containingPartDesc, final String containingPartBOMItemType, final List<CustomField> customFields) {
		SearchResultsTransformer<BomSearchTransformer> bomSearchResults = getBomRepository().getBomSearchList(startRecord, recordCount, bomNum, bomDesc, user, active, containingItemDesc, containingPartNum, containingPartDesc, containingPartBOMItemType, customFields);
		List<BOMCache> bomCacheList = new ArrayList<>();
		for (BomSearchTransformer bomSearchData : bomSearchResults.getResultList()) {
			BOMCache bom = new BOMCacheImpl();
			bom.setActive(bomSearchData.isActiveFlag());
			bom.setAutoCreateType(bomSearchData.getBomAutoCreateTypeName());
			bom.setAutoCreateTypeID(bomSearchData.getAutoCreateTypeId());
			bom.setConfig(bomSearchData.isConfigurable());
			bom.setDesc(bomSearchData.getDescription());
			bom.setId(bomSearchData.getId());
			bom.setNum(bomSearchData.getNumber());
			bomCacheList.add(bom);
		}

		return new SearchResults<>(bomSearchResults.getCount(), bomCacheList);
    }


    @FbReadOnlyTransactional
    public Map<KeyConst, Integer> getBomStatistics(final int bomId, final Date begDate, final Date endDate) {
		// Build figures come from manufacture order items of this BOM within begDate..endDate.
		BomStatisticsTransformer bomStatistics = getManufactureOrderItemRepository().getBomStatistics(bomId, begDate, endDate);

		// The map is keyed by the four BOM_STATISTICS constants. The total built is narrowed with
		// intValue(), and the three time values are stored as the repository returns them.
		Map<KeyConst, Integer> statisticsMap = new EnumMap<>(KeyConst.class);
		statisticsMap.put(KeyConst.BOM_STATISTICS_TOTAL_BUILT, bomStatistics.getTotalBuilt().intValue());
		statisticsMap.put(KeyConst.BOM_STATISTICS_AVERAGE_TIME, bomStatistics.getAverageTime());
		statisticsMap.put(KeyConst.BOM_STATISTICS_BEST_TIME, bomStatistics.getMinTime());
		statisticsMap.put(KeyConst.BOM_STATISTICS_WORST_TIME, bomStatistics.getMaxTime());
		return statisticsMap;
    }

    /**
     * Returns true when following stage items from bomToSave leads to an FBException while the
     * tree is built, which the caller treats as a recursive stage configuration. The root node is
     * the BOM being saved, and each stage raw good adds a child node under it.
     */
    private boolean checkForRecursiveStage(final List<BOMItem> rawGoodList, final BOM bomToSave) {
	
		NonRecursiveTree tree = new NonRecursiveTree();
		NonRecursiveNode currentNode = new NonRecursiveNode(null, bomToSave.getID());
	
		tree.setRootElement(currentNode);
		for (BOMItem rawGoodItem : rawGoodList) {
		    // Only stage items point to another BOM, so plain raw goods cannot create a cycle.
		    if (!rawGoodItem.isStage()) {
				continue;
			}
		    try {
			NonRecursiveNode childNode = new NonRecursiveNode(currentNode, rawGoodItem.getStageBOMID());
			currentNode.addChild(childNode);
			BOM bom;
			// A stage that refers back to the BOM being saved uses the in-memory object rather
			// than the stored copy, so unsaved edits to its raw goods are part of the check.
			if (rawGoodItem.getStageBOMID() == bomToSave.getID()) {
			    bom = bomToSave;
			} else {
			    bom = objectManager.getBom(rawGoodItem.getStageBOMID());
			}
			buildTreeForNode(childNode, bom.getRawGoods(), bomToSave);
		    } catch (FbiException e) {
			FBLogger.error(e.getMessage(), e);
		    } catch (FBException ignore) {
			return true;
		    }
		}
		// Reached when no stage item raised FBException, including when the list has no stage
		// items.
		return false;
    }

    @FbTransactional
    public void deleteBom(final int bomId) throws FbiException {

		// Deleting an id with no stored BOM is a silent no-op.
		BomFpo bomFpo = getBomRepository().findById(bomId);
		if (bomFpo == null) {
			return;
		}
		
		// The BOM may not be removed while manufacture order items depend on it or while another
		// BOM item uses it as a stage; either count above zero throws BOM_IN_USE before anything
		// is changed.
		if (getManufactureOrderItemRepository().getCountOfDependenciesForBomDelete(bomId) > 0 || getBomItemRepository().checkBomDependenciesStage(bomId) > 0) {
			throw new FbiException(FbiMessage.BOM_IN_USE, UtilFbiMessage.formatMessage(FbiMessage.BOM_IN_USE));
		}

		// Parts that default to this BOM lose that default and their always-manufacture flag
		// first. Then the child rows are deleted in order: locations, items (with their own
		// locations and order links), groups and instructions, and the BOM row last.
		getPartRepository().clearDefaultBomAndAlwaysManufactureByBom(bomId);
		// Delete Bom locations
		getBomToLocationRepository().deleteAllByBomId(bomFpo.getId());
		// Delete Bom items
		deleteBomItems(getBomItemRepository().findAllByBomId(bomFpo.getId()));
		// Delete item groups
		getBomItemGroupRepository().deleteAllByBomId(bomFpo.getId());
		// Delete instructions
		deleteBomInstructions(bomId);
		// Delete BOM
		getBomRepository().delete(bomFpo);
		// The cached summary is dropped only after the database delete, so the search cache no
		// longer lists a removed BOM.
		ServerCache.removeCacheObject(CacheListType.BOM, bomId);
    }

    /**
     * Collects every instruction id of the BOM so their images and rows can be deleted in two bulk
     * calls.
     */
    private void deleteBomInstructions(final int bomId) {
    
		List<Integer> idList = new ArrayList<>();
		for (BomInstructionItemFpo instructionItemFpo : getBomInstructionItemRepository().findAllByBomId(bomId)) {
			idList.add(instructionItemFpo.getId());
		}

		// Images are keyed by the BOM_INSTRUCTION table and instruction id, so they are deleted
		// before the instruction rows.
		logicImage.deleteImages(TableConst.BOM_INSTRUCTION, idList);
		getBomInstructionItemRepository().delete(idList);
    }

    /**
     * For each item, its location links are removed and manufacture order items linked to it are
     * cleared before the item row itself is deleted. Used both by deleteBom and by saveBomItems
     * for items dropped from an edited BOM.
     */
    private void deleteBomItems(final List<BomItemFpo> bomItemFpoList) {
	
		for (BomItemFpo bomItemFpo : bomItemFpoList) {
			// Delete bom item locations
			getBomItemToLocationRepository().deleteAllByBomItemId(bomItemFpo.getId());
			getManufactureOrderItemRepository().clearLinkedBomItems(bomItemFpo.getId());
			getBomItemRepository().delete(bomItemFpo);
		}
    }

    @FbReadOnlyTransactional
    public List<BomListTransformer> getListOfBoms() {
		return getBomRepository().getListOfBoms();
    }

    @FbReadOnlyTransactional
    public List<BOMItem> getBomItemList(final int bomItemGroupId) throws FbiException {

		List<BOMItem> bomItemList = new ArrayList<>();
		// The map starts empty and is passed to every getDefaultPickLocations call in this loop,
		// so all items of the group share it.
		Map<Integer, Location> locationMap = new HashMap<>();
		List<BomItemFpo> bomItemFpoList = getBomItemRepository().findAllByGroupId(bomItemGroupId);
		for (BomItemFpo bomItemFpo : bomItemFpoList) {
			// Each stored item row becomes a BOMItem through the object manager before its default
			// pick locations are attached.
			BOMItem bomItem = objectManager.getBomItem(bomItemFpo);
			//Get Default pick locations using location cache
			List<Location> bomItemLocationList = objectManager.getDefaultPickLocations(locationMap, bomItem.getID());
			bomItem.setDefaultPickLocations(bomItemLocationList);
			bomItemList.add(bomItem);
		}
		return bomItemList;
    }

    @FbTransactional
    public BOM duplicateBom(final int bomId) throws FbiException {
		// Returns null when the source BOM id does not resolve.
		BOM bom = objectManager.getBom(bomId);
		if (bom == null) {
			return null;
		}
		//load bom items individually
		objectManager.loadBomItemData(bom);
	
		// Setting the id to -1 makes saveBom treat the copy as new, so groups, items and
		// instructions are written as new rows even though they keep the source ids. The group map
		// built during the save links the source group ids to the new ones.
		bom.setID(-1);
		bom.setRevision("1");
		// The copy name depends on how many copies already exist. With 0 copies B100 becomes "Copy
		// of B100"; with 2 it becomes "Copy (3) of B100".
		int count = getBomRepository().getCountOfDuplicatedBomsByBomNumber(bom.getNum());
		if (count < 1) {
			bom.setNum("Copy of " + bom.getNum());
		} else {
			bom.setNum("Copy (" + (count + 1) + ") of " + bom.getNum());
		}
		// Memos are not carried over to the copy.
		bom.setMemoList(new ArrayList<>());
		// No part numbers count as removed, and instructions are saved with the copy.
		int newId = saveBom(bom, new ArrayList(), true);
		// The copy is reloaded by its new id so the caller gets the stored version with item data
		// loaded.
		BOM newBom = objectManager.getBom(newId);
		//load bom items individually
		objectManager.loadBomItemData(newBom);
		return newBom;
    }

    @FbTransactional
    public int saveBom(final BOM bom, final boolean saveInstructions) throws FbiException {
		// Convenience overload with no removed part numbers.
		return saveBom(bom, new ArrayList(), saveInstructions);
    }

    @FbTransactional
    public int saveBom(final BOM bom, final List<String> partNumsRemovedFromBomList, final boolean saveInstructions) throws FbiException {

		// Validation runs before any write: configuration validity, then stage recursion, then a
		// unique BOM number. A failure in any of them leaves the database unchanged.
		if (!bom.isConfigurationValid()) {
			throw new FbiException(FbiMessage.CONFIGURATION_INVALID, "Bill of Materials (" + bom.getNum() + ") " + UtilFbiMessage.formatMessage(FbiMessage.CONFIGURATION_INVALID));
		}
		if (checkForRecursiveStage(bom.getRawGoods(), bom)) {
			throw new FbiException(FbiMessage.CONFIGURATION_RECURSIVE, UtilFbiMessage.formatMessage(FbiMessage.CONFIGURATION_RECURSIVE));
		}
		// The current id is passed so an existing BOM does not clash with its own number.
		if (!getBomRepository().isNumUnique(bom.getID(), bom.getNum())) {
			throw new ExceptionMainFree(CodeObjectConst.BOM, CodeErrorConst.DUPLICATE_NUM, new Object[]{bom.getNum()});
		}

		// Ids below 1 mark a BOM not yet stored. The flag is computed before saveBomToFpo assigns
		// the real id, and the child save methods use it to decide whether existing ids can be
		// looked up.
		boolean isNew = (bom.getID() < 1);
		if (!isNew) {
			BOM old = objectManager.getBom(bom.getID());
			// The stage check only runs when some old finished good is missing from the new list.
			// It then requires that every item built by this BOM as a stage elsewhere still
			// matches a finished good by part id.
			if (!this.areTheOldFinishedGoodsInTheNewFinishedGoods(old.getFinishedGoods(), bom.getFinishedGoods())) {
			    List<BomItemFpo> itemBuiltByBomList = getBomItemRepository().findAllByStageBomId(bom.getID());
			    this.areNeededFinishedGoodsBuilt(itemBuiltByBomList, bom.getFinishedGoods());
			}
	
			// Finished goods are compared by part number here, so an old finished good counts as
			// kept as long as its part number still appears.
			List<BOMItem> newFgList = bom.getFinishedGoods();
			List<String> fgPartNumberList = new ArrayList<>();
			for (BOMItem bomItem : newFgList) {
				fgPartNumberList.add(bomItem.getPartSearch().getNumber());
			}
	
			for (BOMItem oldFgItem : old.getFinishedGoods()) {
		
				// A part that was a finished good and is no longer one loses this BOM as its
				// default and its always-manufacture flag. Parts that default to another BOM are
				// left alone.
				if (!fgPartNumberList.contains(oldFgItem.getPartSearch().getNumber())) {
					PartFpo partFpo = getPartRepository().findById(oldFgItem.getPartId());
					if (partFpo.getDefaultBomId() == old.getID()) {
						partFpo.setDefaultBomId(0);
						partFpo.setAlwaysManufacture(false);
						getPartRepository().save(partFpo);
					}
				}
			}
	
			// An inactive BOM cannot stay the default of its own finished-good parts, so those
			// defaults are cleared even for parts that are still listed.
			if (!bom.isActive()) {
				//clear any default boms and alwaysManufacture flag where this one is inactive
				for (BOMItem item : bom.getFinishedGoods()) {
					PartFpo partFpo = getPartRepository().findById(item.getPartId());
					if (bom.getID() == partFpo.getDefaultBomId()) {
						partFpo.setDefaultBomId(0);
						partFpo.setAlwaysManufacture(false);
						getPartRepository().save(partFpo);
					}
				}
			}
		}
		//save bom
		BomFpo bomFpo = saveBomToFpo(bom);
		// The id is copied back right after saving so every following step, including those for a
		// new BOM, writes child rows against the stored BOM id.
		bom.setID(bomFpo.getId());
		//Save Default Location Groups
		saveBOMDefaultLocations(bom);
	
		// When saveInstructions is false, existing instruction rows are neither updated nor
		// deleted.
		if (saveInstructions) {
			//Save BOM Instruction Items
			saveBomInstructions(bom, isNew);
		}
	
		//Save BOM Item Groups
		Map<Integer, Integer> groupMap = saveBomItemGroups(bom, isNew);
		//Save BOM Items
		List<Integer> fgItemIdList = saveBomItems(bom, bomFpo, isNew, groupMap);
		//Delete Bom Item Groups with no Bom Items
		getBomItemGroupRepository().deleteOrphanedGroups();
		//update part defaultBom and alwaysManufacture
		updatePartDefaultBom(bom, bomFpo.isConfigurable(), partNumsRemovedFromBomList);
		//save and remove memos on bom
		logicMemo.saveAndRemoveMemos(bom);
		// The cache entry is replaced only after all child saves and part updates have finished.
		// Any exception earlier in the method leaves the old cache entry in place.
		this.updateBomCache(bomFpo, fgItemIdList);
		return bomFpo.getId();
    }

    /**
     * Rebuilds the cached summary from the saved record. The finished-good list holds part ids of
     * FINISHED_GOOD and REPAIR_FG items collected by saveBomItems.
     */
    private void updateBomCache(final BomFpo bomFpo, final List<Integer> fgItemIdList) {
		BOMCache bomCache = new BOMCacheImpl();
		bomCache.setId(bomFpo.getId());
		bomCache.setNum(bomFpo.getNum());
		bomCache.setDesc(bomFpo.getDescription());
		bomCache.setActive(bomFpo.isActiveFlag());
		bomCache.setAutoCreateTypeID(bomFpo.getAutoCreateTypeId());
		// The display name is looked up from the stored auto-create type id.
		bomCache.setAutoCreateType(BOMAutoCreateTypeConst.getConst(bomFpo.getAutoCreateTypeId()).getName());
		bomCache.setConfig(bomFpo.isConfigurable());
		bomCache.setFinishedGoodPartIDs(fgItemIdList);
		ServerCache.addCacheObject(CacheListType.BOM, bomCache);
    }

    private BomFpo saveBomToFpo(final BOM bom) throws FbiException {

		BomFpo bomFpo;
		// An existing BOM must still be in the database and must carry the same last-modified time
		// as the stored record. The times are compared at the precision of the default date-time
		// format, and a mismatch throws BOM_NOT_UP_TO_DATE so a stale copy cannot overwrite newer
		// changes.
		if (bom.getID() > 0) {
			bomFpo = getBomRepository().findById(bom.getID());
			if (bomFpo == null) {
				throw new FbiException(FbiMessage.BOM_NOT_FOUND);
			}
			if (!DateUtil.isEqual(bomFpo.getDateLastModified(), bom.getDateLastModified(), DateFormat.getDateTimeInstance())) {
				throw new FbiException(FbiMessage.BOM_NOT_UP_TO_DATE);
			}
		} else {
			// Only a new record gets a creation date; an existing record keeps its own.
			bomFpo = new BomFpo();
			bomFpo.setDateCreated(Calendar.getInstance().getTime());
		}
		bomFpo.setNum(bom.getNum());
		bomFpo.setDescription(bom.getDescription());
		bomFpo.setRevision(bom.getRevision());
		//Save an empty url as blank
		if (Util.isEmpty(bom.getUrl())) {
			bomFpo.setUrl("");
		} else {
			bomFpo.setUrl(bom.getUrl());
		}
		bomFpo.setNote(bom.getNote());
		bomFpo.setActiveFlag(bom.isActive());
		bomFpo.setAutoCreateTypeId(bom.getAutoCreateType().getId());
		bomFpo.setConfigurable(bom.isConfigurable());
		//Pick from Location
		bomFpo.setPickFromLocation(bom.isPickFromLocation());
		bomFpo.setEstimatedDuration(bom.getEstimatedDuration());
		//Statistics
		bomFpo.setStatisticsDateRange(bom.getStatisticsDateRange());
		// The record is stamped with the user running this save, not the user of the incoming BOM.
		bomFpo.setUserId(this.getUserID());
		bomFpo.setQbClassId(bom.getQBClassId());
		bomFpo.setDefaultCalCategoryId(bom.getDefaultCalCategoryId());
		// Save custom fields
		bomFpo.setCustomFieldMap(bom.getCustomFieldMap());

		// The saved instance is returned because its id is used by the caller for a new BOM.
		return getBomRepository().save(bomFpo);
    }


    /**
     * Syncs the BOM's default pick locations with stored rows keyed by location group. A matching
     * group updates its row, an unmatched group gets a new row, and rows left unmatched at the end
     * are deleted.
     */
    private void saveBOMDefaultLocations(final BOM bom) {

		//Default pick from Locations
		List<BomToLocationFpo> oldBomLocationList = getBomToLocationRepository().findAllByBomId(bom.getID());
		for (Location location : bom.getDefaultPickLocations()) {
			int count = 0;
			boolean createNew = true;
			// Locations with an id below 1 are skipped, so any stored row for that group is
			// deleted below.
			if (location.getLocationID() < 1) {
				continue;
			}
			for (BomToLocationFpo oldBomLocation : oldBomLocationList) {
				if (oldBomLocation.getLocationGroupId() == location.getLocationGroupID()) {
					oldBomLocation.setLocationId(location.getLocationID());
					getBomToLocationRepository().save(oldBomLocation);
					createNew = false;
					break;
				} else {
					// count ends as the index of the matched row, because it only grows for rows
					// before the break. With rows for groups 4, 7 and 9 and an incoming group 9,
					// count is 2.
					count++;
				}
			}
			if (createNew) {
				BomToLocationFpo bomToLocationFpo = new BomToLocationFpo();
				bomToLocationFpo.setBomId(bom.getID());
				bomToLocationFpo.setLocationGroupId(location.getLocationGroupID());
				bomToLocationFpo.setLocationId(location.getLocationID());
				getBomToLocationRepository().save(bomToLocationFpo);
			} else {
				// The matched row is taken out of the list so it survives the deletion pass below.
				oldBomLocationList.remove(count);
			}
		}
		for (BomToLocationFpo oldBomLocation : oldBomLocationList) {
			getBomToLocationRepository().delete(oldBomLocation);
		}
    }

    private void saveBomInstructions(final BOM bom, final boolean isNew) {
	
		// Starts from all stored instructions of the BOM. Those still present are removed from
		// this list as they are updated, and whatever remains is deleted at the end.
		List<BomInstructionItemFpo> instructionList = getBomInstructionItemRepository().findAllByBomId(bom.getID());
		for (BomInstructionItem instructionItem : bom.getInstructionList()) {
			BomInstructionItemFpo instructionItemFpo = null;
			// For a new BOM, positive ids are not looked up, so every instruction is inserted as a
			// new row, as when duplicating a BOM.
			if (!isNew && instructionItem.getId() > 0) {
				instructionItemFpo = getBomInstructionItemRepository().findById(instructionItem.getId());
				// Keep the existing record out of the deletion list
				instructionList.remove(instructionItemFpo);
			}
			// An id with no stored row also produces a new instruction.
			if (instructionItemFpo == null) {
			    instructionItemFpo = new BomInstructionItemFpo();
			}
	
			// Update non-deleted bomInstructionItems
			instructionItemFpo.setName(instructionItem.getName());
			instructionItemFpo.setDescription(instructionItem.getDescription());
			instructionItemFpo.setDetails(instructionItem.getDetails());
			instructionItemFpo.setUrl(instructionItem.getUrl());
			instructionItemFpo.setSortOrder(instructionItem.getSortOrder());
			// Save custom fields
			instructionItemFpo.setCustomFieldMap(instructionItem.getCustomFieldMap());
	
			instructionItemFpo.setBomId(bom.getID());
			// The saved row is kept because a new row's id is needed as the image key.
			instructionItemFpo = getBomInstructionItemRepository().save(instructionItemFpo);
	
			// Null or empty image bytes remove any stored image for this instruction; otherwise
			// the image is saved under the instruction id.
			byte[] imageBytes = instructionItem.getImageBytes();
			if (imageBytes == null || imageBytes.length == 0) {
				// Delete image if no image found.
				logicImage.deleteImage(TableConst.BOM_INSTRUCTION, instructionItemFpo.getId());
			} else {
				//Save Image.
				logicImage.saveImage(TableConst.BOM_INSTRUCTION.getName(), instructionItemFpo.getId(), imageBytes);
			}
		}
		List<Integer> idList = new ArrayList<>();
		for (BomInstructionItemFpo bomInstructionItemFpo : instructionList) {
			idList.add(bomInstructionItemFpo.getId());
		}
		// Instructions no longer on the BOM lose their images first, then their rows.
		logicImage.deleteImages(TableConst.BOM_INSTRUCTION, idList);
		getBomInstructionItemRepository().delete(idList);
    }

    /**
     * Two passes. The first makes sure each group has exactly one default item: the first item
     * flagged default keeps the flag, later flags are cleared, and if none is flagged the last
     * item becomes the default. The second pass saves the groups and returns a map from incoming
     * group id to stored group id for saveBomItems.
     */
    private Map<Integer, Integer> saveBomItemGroups(final BOM bom, final boolean isNew) {
	
		for (BOMItemGroup group : bom.getItemGroups()) {
			BOMItem lastBomItem = null;
			boolean hasDefault = false;
			for (BOMItem bomItem : bom.getGroupItems(group.getID())) {
				lastBomItem = bomItem;
				// For items A(default), B(default), C this keeps A and clears B and C. With no
				// defaults, C is set by the check below.
				if (!hasDefault && bomItem.isGroupDefault()) {
					hasDefault = true;
				} else {
				    bomItem.setGroupDefault(false);
				}
			}
	
			//If none is set to default then make the last one default.
			if (!hasDefault && lastBomItem != null) {
				lastBomItem.setGroupDefault(true);
			}
		}
		Map<Integer, Integer> groupMap = new HashMap<>();
		for (BOMItemGroup bomItemGroup : bom.getItemGroups()) {
			BomItemGroupFpo bomItemGroupFpo = null;
			// Stored groups are only reused for an existing BOM. A duplicated BOM gets new group
			// rows.
			if (bomItemGroup.getID() > 0 && !isNew) {
			    // Old bom group still needed
			    bomItemGroupFpo = getBomItemGroupRepository().findById(bomItemGroup.getID());
			}
			if (bomItemGroupFpo == null) {
			    bomItemGroupFpo = new BomItemGroupFpo();
			}
			// Update bom item group
			bomItemGroupFpo.setBomId(bom.getID());
			bomItemGroupFpo.setName(bomItemGroup.getName());
			bomItemGroupFpo.setPrompt(bomItemGroup.getPrompt());
			bomItemGroupFpo.setSortOrder(bomItemGroup.getSortOrder());
			// The name must be unique within the BOM, excluding the group itself. A clash throws
			// before the save.
			if (!getBomItemGroupRepository().isNameUniqueToBom(bomItemGroupFpo.getBomId(), bomItemGroupFpo.getId(), bomItemGroupFpo.getName())) {
				throw new ExceptionMainFree(CodeObjectConst.BOM_ITEM_GROUP, CodeErrorConst.DB_DUPLICATE, new Object[]{bomItemGroupFpo.getName()});
			}
			bomItemGroupFpo = getBomItemGroupRepository().save(bomItemGroupFpo);
			// The incoming id is the key, which for a new group can be its temporary id, so items
			// can be linked to the saved id.
			groupMap.put(bomItemGroup.getID(), bomItemGroupFpo.getId());
		}
		return groupMap;
    }

    /**
     * Saves every BOM item with its default pick locations, then deletes stored items no longer on
     * the BOM. It returns the part ids of finished goods for the cache. Along the way it decides
     * whether the BOM is configurable and enforces the raw-good quantity rule.
     */
    private List<Integer> saveBomItems(final BOM bom, final BomFpo bomFpo, final boolean isNew, final Map<Integer, Integer> groupMap) throws FbiException {
	
		// Stored items are removed from this list as they are matched; those left are deleted
		// after the loop.
		List<BomItemFpo> oldBomItemFpoList = getBomItemRepository().findAllByBomId(bom.getID());
	
		List<Integer> fgItemIdList = new ArrayList<>();
		// Becomes true if any item belongs to a saved group or has a variable quantity.
		boolean configurable = false;
		// Becomes true for a fixed-quantity RAW_GOOD or REPAIR item, or for any variable-quantity
		// item whose minimum is above zero.
		boolean hasForcedRgQuantity = false;
	
		for (BOMItem bomItem : bom.getItems()) {
			
		    BomItemFpo bomItemFpo = null;
		    // As with groups, stored rows are only reused for an existing BOM.
		    if (bomItem.getID() > 0 && !isNew) {
				bomItemFpo =  getBomItemRepository().findById(bomItem.getID());
		    }
		    
		    if (bomItemFpo == null) {
				bomItemFpo = new BomItemFpo();
		    } else {
		    	oldBomItemFpoList.remove(bomItemFpo);
		    }
		    //Update non-deleted bomItems
			bomItemFpo.setDescription(bomItem.getDescription());
			bomItemFpo.setBomId(bom.getID());
			bomItemFpo.setTypeId(bomItem.getType().getId());
			// REPAIR_FG items count as finished goods for the cache, but REPAIR items do not.
			if (bomItem.getType() == BOMItemTypeConst.FINISHED_GOOD || bomItem.getType() == BOMItemTypeConst.REPAIR_FG) {
			    fgItemIdList.add(bomItem.getPartId());
			}
			bomItemFpo.setQuantity(bomItem.getQty());
			boolean usePartUom = false;
			// A UOM id of 1 or more is stored as given. Any other value stores 0, and an id of
			// exactly -174 additionally makes the item take the UOM id of its part, provided it
			// has one.
			if (bomItem.getUOM() != null && bomItem.getUOM().getUomId() >= 1) {
			    bomItemFpo.setUomId(bomItem.getUOM().getUomId());
			} else {
			    bomItemFpo.setUomId(0);
			    if (bomItem.getUOM() != null && bomItem.getUOM().getUomId() == -174) {
			    	usePartUom = true;
			    }
			}
	
			// Part ids below 1 are stored as 0, meaning no part.
			if (bomItem.getPartId() < 1) {
			    bomItemFpo.setPartId(0);
			} else {
			    bomItemFpo.setPartId(bomItem.getPartId());
			    if (usePartUom) {
			    	bomItemFpo.setUomId(bomItem.getPartSearch().getUOMId());
			    }
			}
			bomItemFpo.setOneTimeItem(bomItem.isOneTimeItem());
			bomItemFpo.setStage(bomItem.isStage());
			bomItemFpo.setStageBomId(bomItem.getStageBOMID());
			bomItemFpo.setAddToService(bomItem.isAddToService());
			bomItemFpo.setProductId(bomItem.getProductID());
			bomItemFpo.setSortIdConfig(bomItem.getSortIDConfig());
			bomItemFpo.setGroupDefault(bomItem.isGroupDefault());
			// Items whose group id is not in the map are stored with group 0, outside any group.
			if (groupMap.containsKey(bomItem.getGroupID())) {
			    bomItemFpo.setBomItemGroupId(groupMap.get(bomItem.getGroupID()));
			    configurable = true;
			} else {
			    bomItemFpo.setBomItemGroupId(0);
			}
			bomItemFpo.setPriceAdjustment(bomItem.getPriceAdjustment());
			bomItemFpo.setVariableQty(bomItem.isVariableQty());
			// A variable quantity stores its bounds and makes the BOM configurable. A fixed
			// quantity stores zero bounds.
			if (bomItem.isVariableQty()) {
			    bomItemFpo.setMinQty(bomItem.getQtyMin());
			    bomItemFpo.setMaxQty(bomItem.getQtyMax());
			    configurable = true;
			    if (bomItem.getQtyMin().greaterThan(Quantity.ZERO)) {
			    	hasForcedRgQuantity = true;
			    }
			} else {
			    if (bomItem.getType() == BOMItemTypeConst.RAW_GOOD || bomItem.getType() == BOMItemTypeConst.REPAIR) {
			    	hasForcedRgQuantity = true;
			    }
			    bomItemFpo.setMinQty(Quantity.ZERO);
			    bomItemFpo.setMaxQty(Quantity.ZERO);
			}
			bomItemFpo.setUseItemLocation(bomItem.isUseItemLocation());
			bomItemFpo.setCustomFieldMap(bomItem.getCustomFieldMap());
	
			// The item is saved before its locations so a new item has an id to link them to.
			bomItemFpo = getBomItemRepository().save(bomItemFpo);
	
			// Item pick locations use the same match-by-location-group scheme as the BOM's default
			// locations.
			List<BomItemToLocationFpo> oldItemLocationList = getBomItemToLocationRepository().findAllByBomItemId(bomItemFpo.getId());
	
			//Save default pick from locations
			for (Location defaultPickLocation : bomItem.getDefaultPickLocations()) {
			    // Only a location id of exactly -1 is skipped here, unlike the BOM-level check for
			    // ids below 1.
			    if (defaultPickLocation.getLocationID() == -1) {
			    	continue;
			    }
			    int count = 0;
			    boolean createNew = true;
			    for (BomItemToLocationFpo oldItemLocation : oldItemLocationList) {
					if (oldItemLocation.getLocationGroupId() == defaultPickLocation.getLocationGroupID()) {
					    oldItemLocation.setLocationId(defaultPickLocation.getLocationID());
					    getBomItemToLocationRepository().save(oldItemLocation);
					    createNew = false;
					    break;
					} else {
					    count++;
					}
			    }
		
			    if (createNew) {
					BomItemToLocationFpo bomItemToLocationFpo = new BomItemToLocationFpo();
					bomItemToLocationFpo.setBomItemId(bomItemFpo.getId());
					bomItemToLocationFpo.setLocationGroupId(defaultPickLocation.getLocationGroupID());
					bomItemToLocationFpo.setLocationId(defaultPickLocation.getLocationID());
					getBomItemToLocationRepository().save(bomItemToLocationFpo);
			    } else {
			    	// count is the index of the matched row, removed so it is not deleted below.
			    	oldItemLocationList.remove(count);
			    }
			}
			
			// Stored location rows whose group was not matched are deleted.
			for (BomItemToLocationFpo oldLocationFpo : oldItemLocationList) {
			    getBomItemToLocationRepository().delete(oldLocationFpo);
			}
	
		}
		// Checked after all items are saved; throwing here aborts the save. For example, a BOM
		// whose only raw good has a variable quantity with minimum 0 is rejected.
		if (!hasForcedRgQuantity) {
		    throw new FbiException(FbiMessage.GENERAL, "Need at least one Raw Good with a minimum quantity greater than zero.");
		}
		// The configurable flag is derived from the items, overriding the value copied from the
		// BOM, and the record is re-saved only when the value changes.
		if (configurable != bomFpo.isConfigurable()) {
		    bomFpo.setConfigurable(configurable);
		    getBomRepository().save(bomFpo);
		}
	
		// Stored items not matched above are deleted with their location rows and order links.
		deleteBomItems(oldBomItemFpoList);
		return fgItemIdList;
    }

    /**
     * Updates the part side after a save. Parts of finished-good or repair items with no default
     * BOM get one when exactly one candidate BOM exists. Parts that default to this BOM get their
     * always-manufacture and configurable flags refreshed. Removed part numbers are given a
     * replacement default when exactly one candidate exists.
     */
    private void updatePartDefaultBom(final BOM bom, final boolean isConfigurable, final List<String> partNumsRemovedFromBomList) {

		int fgCount = 0;
		for (BOMItem bomItem : bom.getItems()) {
		
		    BOMItemTypeConst type = bomItem.getType();
		    if (type == BOMItemTypeConst.FINISHED_GOOD || type == BOMItemTypeConst.REPAIR
			    || type == BOMItemTypeConst.REPAIR_FG) {
				// get the best BOM as needed
				PartFpo partFpo = getPartRepository().findById(bomItem.getPartId());
				if (partFpo.getDefaultBomId() < 1) {
				    List<BomPartDataTransformer> defaultBomList = getPartRepository().getDefaultBomForPart(partFpo.getNum());
				    // Zero or several candidate BOMs leave the part without a default.
				    if (defaultBomList.size() == 1) {
					partFpo.setDefaultBomId(defaultBomList.get(0).getBomId());
					getPartRepository().save(partFpo);
				    }
				}
				fgCount++;
		    }
		}
	
		//Update alwaysManufacture and configurable on parts that default to this bom.
		if (fgCount > 0) {
		    for (BOMItem item : bom.getFinishedGoods()) {
			PartFpo partFpo = getPartRepository().findById(item.getPartId());
			// Only parts whose default is this BOM take its flags.
			if (partFpo.getDefaultBomId() != bom.getID()) {
			    continue;
			}
			// Always-manufacture is set for the four auto-create types listed and cleared for any
			// other.
			boolean alwaysManufacture = bom.getAutoCreateType() == BOMAutoCreateTypeConst.ALWAYS_CREATE
				|| bom.getAutoCreateType() == BOMAutoCreateTypeConst.BUILD_TO_ORDER
				|| bom.getAutoCreateType() == BOMAutoCreateTypeConst.ORDER_QTY
				|| bom.getAutoCreateType() == BOMAutoCreateTypeConst.SHORT_QTY;
			partFpo.setAlwaysManufacture(alwaysManufacture);
			partFpo.setConfigurable(isConfigurable);
			getPartRepository().save(partFpo);
		    }
		}
	
		//Need to check to see if there are any item numbers associated with any boms that need to be changed
		for (String partNum : partNumsRemovedFromBomList) {
		    // Find replacement bom if possible; set alwaysMfg and defaultBomID on the part
		    List<BomPartDataTransformer> defaultBomDataList = getPartRepository().getDefaultBomForPart(partNum);
		    // Without exactly one candidate the part is left unchanged.
		    if (defaultBomDataList.size() != 1) {
		    	continue;
		    }
		    BomPartDataTransformer bomData = defaultBomDataList.get(0);
		    BomFpo defaultBom = getBomRepository().findById(bomData.getBomId());
			PartFpo partFpo = getPartRepository().findById(bomData.getPartId());
			partFpo.setDefaultBomId(bomData.getBomId());
			// The same four auto-create types decide always-manufacture, compared here by stored
			// type id on the replacement BOM.
			boolean alwaysManufacture = defaultBom.getAutoCreateTypeId() == BOMAutoCreateTypeConst.ALWAYS_CREATE.getId()
		    		|| defaultBom.getAutoCreateTypeId() == BOMAutoCreateTypeConst.BUILD_TO_ORDER.getId()
		    		|| defaultBom.getAutoCreateTypeId() == BOMAutoCreateTypeConst.ORDER_QTY.getId()
		    		|| defaultBom.getAutoCreateTypeId() == BOMAutoCreateTypeConst.SHORT_QTY.getId();
			partFpo.setAlwaysManufacture(alwaysManufacture);
			getPartRepository().save(partFpo);
		}
    }

    /**
     * Recurses through stage items depth first, adding one child node per stage BOM. Exceptions
     * propagate to checkForRecursiveStage, which decides how each kind is handled.
     */
    private void buildTreeForNode(final NonRecursiveNode currentNode, final List<BOMItem> rawGoodList, final BOM bomToSave) throws FBException, FbiException {
	
		for (BOMItem rawGoodItem : rawGoodList) {
		    if (!rawGoodItem.isStage()) {
				continue;
			}
	
		    NonRecursiveNode childNode = new NonRecursiveNode(currentNode, rawGoodItem.getStageBOMID());
		    currentNode.addChild(childNode);
		    BOM bom;
		    // Stages that point at the BOM being saved use its unsaved raw goods.
		    if (rawGoodItem.getStageBOMID() == bomToSave.getID()) {
		    	//This is the most recent change to the node.
				bom = bomToSave;
		    } else {
		    	bom = objectManager.getBom(rawGoodItem.getStageBOMID());
		    }
	
		    buildTreeForNode(childNode, bom.getRawGoods(), bomToSave);
		}
    }

    /**
     * Throws if any item built by this BOM as a stage in another BOM has a part id that is not
     * among the new finished goods. An empty itemBuiltByBomList passes.
     */
    protected void areNeededFinishedGoodsBuilt(final List<BomItemFpo> itemBuiltByBomList, final List<BOMItem> fgList) throws FbiException {

		for (BomItemFpo bomItemFpo : itemBuiltByBomList) {
		    boolean hasFinishedGood = false;
		    for (BOMItem fbItem : fgList) {
			if (bomItemFpo.getPartId() == fbItem.getPartId()) {
			    hasFinishedGood = true;
			    break;
			}
		    }
		    if (!hasFinishedGood) {
		    	throw new FbiException("Bill of Materials Item is required for a stage.");
		    }
		}
    }

    /**
     * Returns true when every old item is contained in the new list, as decided by the item's
     * equals; an empty old list returns true.
     */
    protected boolean areTheOldFinishedGoodsInTheNewFinishedGoods(final List<BOMItem> oldList, final List<BOMItem> newList) {

		for (BOMItem item : oldList) {
		    if (!newList.contains(item)) {
		    	return false;
		    }
		}
		return true;
    }

    /**
     * Builds an unsaved BOM with defaults: empty number, revision "1", active, the auto-create
     * type from the system property, today's creation date and the "This Month" statistics range.
     * Its id is not set here.
     */
    public static BOM createNewBom() {

		BOM bom = new BOMImpl();
		bom.setNum("");
		bom.setRevision("1");
		bom.setActive(true);
		bom.setAutoCreateType(BOMAutoCreateTypeConst.getConst(SystemPropertyConst.BOM_DEFAULT_AUTO_CREATE_TYPE.getInt()));
		bom.setDateCreated(new Date());
		String statisticsDateRange = "This Month";
		bom.setStatisticsDateRange(statisticsDateRange);
		return bom;
    }

    public static String getBomItemDefaultDescription(String partNum, final BOMItemTypeConst bomItemType) {

	// A null or empty part number becomes "" so the result reads "Create ", "Add " or "Repair "
	// instead of including null.
	if (Util.isEmpty(partNum)) {
	    partNum = "";
	}
	switch (bomItemType) {
	    case FINISHED_GOOD:
		return "Create " + partNum;
	    case RAW_GOOD:
		return "Add " + partNum;
	    case REPAIR:
		return "Repair " + partNum;
	    // REPAIR_FG and any other type get an empty description.
	    default:
		return "";
	}
    }

    /**
     * A maximum of zero means no upper limit, so the upper-bound checks are skipped. With min 2,
     * max 0 and qty 5 all checks pass; with max 4 and qty 5 the quantity check throws. qty equal
     * to min or max is accepted.
     */
    public static void validateBomItemQuantities(final Quantity qty, final Quantity qtyMin, final Quantity qtyMax) throws FBException {
    
		if (qtyMin.lessThan(Quantity.ZERO)) {
		    throw new FBException("The Minimum Quantity must be greater than or equal to zero.\n");
		}
		if (qtyMax.lessThan(Quantity.ZERO)) {
		    throw new FBException("The Maximum Quantity must be greater than or equal to zero.\n");
		}
		if (qty.lessThan(qtyMin)) {
		    throw new FBException("The Quantity must be greater than the Minimum Quantity.\n");
		}
		if (!qtyMax.isZero() && qty.greaterThan(qtyMax)) {
		    throw new FBException("The Quantity must be less than the Maximum Quantity.\n");
		}
		if (!qtyMax.isZero() && qtyMin.greaterThan(qtyMax)) {
		    throw new FBException("The Minimum Quantity must be less than the Maximum Quantity.\n");
		}
    }


}
