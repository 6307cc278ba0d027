/*
 * Serves consignment locations. It lists the consignment locations the session user may see, loads
 * one location's details and per-tag inventory rows, and saves transfer orders. Each method gets a
 * DBManager from the transaction manager and builds short-lived table managers, while the session
 * user, TOModule and SAPI managers come from the module set through setModuleForSAPI. That setter
 * must run before saveTO, getConsignmentList or getInventoryAtLoc, since they dereference the
 * module. SQL and SAPI failures are printed and rethrown as ExceptionMainFree tagged with an
 * object and error code.
 */
package com.peldatec.eve.modules.logicImpl.inventory;

import com.peldatec.common.data.util.CachedLookup;
import com.peldatec.common.tables.company.CompanyManager;
import com.peldatec.common.tables.location.LocationManager;
import com.peldatec.common.tables.location.LocationRecord;
import com.peldatec.common.tables.locationgroup.LocationGroupManager;
import com.peldatec.common.tables.locationgroup.LocationGroupRecord;
import com.peldatec.common.tables.part.PartRecord;
import com.peldatec.common.tables.product.ProductManager;
import com.peldatec.common.tables.product.ProductRecord;
import com.peldatec.common.tables.tag.TagManager;
import com.peldatec.common.tables.tag.TagRecord;
import com.peldatec.eve.modules.EVEModule;
import com.peldatec.eve.modules.EVETransactionManager;
import com.peldatec.eve.modules.SelectHelper;
import com.peldatec.eve.modules.TOModule;
import com.peldatec.eve.modules.UOMModule;
import com.peldatec.eve.modules.logic.inventory.LogicConsignment;
import com.peldatec.fb.util.DBUtil;
import com.peldatec.fb.util.SearchResults;
import com.peldatec.jdbm.DBManager;
import com.peldatec.util.Quantity;
import com.dortevia.fbdata.inventory.ConsignmentSearch;
import com.dortevia.fbdata.inventory.ConsignmentSearchImpl;
import com.dortevia.fbo.FBOException;
import com.dortevia.fbo.Tag;
import com.dortevia.fbo.UOM;
import com.dortevia.fbo.orders.TransferOrder;
import com.dortevia.fbo.tracking.Tracking;
import com.dortevia.sapi.DataManager;
import com.dortevia.sapi.ObjectManager;
import com.dortevia.sapi.SapiException;
import com.dortevia.sapi.SapiFactory;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.jdc.components.DefaultTableRowArray;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class LogicConsignmentImpl implements LogicConsignment {

	/**
	 * Supplies the DBManager passed to every table manager, helper and lookup created here.
	 */
	private EVETransactionManager eveTransactionManager;
	/**
	 * Null until setModuleForSAPI is called; provides the session user, the TOModule instance and
	 * the SAPI creator.
	 */
	private EVEModule module;

	public LogicConsignmentImpl(EVETransactionManager eveTransactionManager) {
		this.eveTransactionManager = eveTransactionManager;
	}

	@Override
	public void setModuleForSAPI(EVEModule module) {
		this.module = module;
	}

	/**
	 * Stamps the default company's default carrier onto the order, replacing any carrier it held,
	 * then saves it through TOModule. It reloads the order by the new ID, so the caller gets the
	 * stored version rather than the object passed in.
	 */
	@Override
	public TransferOrder saveTO(TransferOrder to) {
		CompanyManager companyManager = new CompanyManager(eveTransactionManager.getDBManager());
		try {
			to.setCarrierID(companyManager.getDefaultCompany().getDefaultCarrierID());
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ExceptionMainFree(CodeObjectConst.COMPANY, CodeErrorConst.DB_UNABLE_TO_FIND, e,new Object[]  {});
		}
		TOModule toModule = (TOModule) module.getInstance(TOModule.class);
		int toID;
		try {
			toID = toModule.saveTO(to);
		} catch (FBOException e) {
			e.printStackTrace();
			throw new ExceptionMainFree(CodeObjectConst.TRANSFER_ORDER, CodeErrorConst.DB_SAVE, e,new Object[]  {});
		}
		try {
            // The returned order is a new SAPI object fetched by ID, not the argument.
            ObjectManager om = SapiFactory.createSapiCreator(module).createObjectManager();
			return om.getTransferOrder(toID);
		} catch (SapiException e) {
			e.printStackTrace();
			throw new ExceptionMainFree(CodeObjectConst.UNKNOWN, CodeErrorConst.UNKNOWN, e,new Object[]  {});
		}
	}

	/**
	 * Returns one page of consignment locations the session user may see, filtered by optional
	 * location group, name, description and tag number, together with the total match count.
	 */
	@Override
	public SearchResults<ConsignmentSearch> getConsignmentList(int lgid, String locName, String desc, String tagString, int startRecord, int recordCount) {

		int userID = module.getSession().getUserID();
		// Zero means no tag filter; a non-numeric tagString makes parseInt throw
		// NumberFormatException, which is not caught here.
		int tag = 0;
		if (tagString != null && tagString.length() > 0) {
			tag = Integer.parseInt(tagString);
		}

		// These aliases link the SELECT columns built in createConsignmentListQuery to the reads
		// below, so both sides must use the same names.
		final String COL_LOC_NAME = "locationName";
		final String COL_LOC_DESC = "locationDescription";
		final String COL_LOC_ID = "locationID";
		final String COL_LOC_GROUP_NAME = "locationGroupName";
		
		SelectHelper helper = createConsignmentListQuery(lgid, locName, desc, userID, tag, COL_LOC_NAME, COL_LOC_DESC, COL_LOC_ID, COL_LOC_GROUP_NAME);
		ArrayList<ConsignmentSearch> list = new ArrayList<ConsignmentSearch>();
		int resultCount = 0;
		try {
			// runSelect receives the paging window, so only that slice of rows is read.
			ResultSet rs = helper.runSelect(startRecord, recordCount);
			while (rs.next()) {
				ConsignmentSearch consignment = new ConsignmentSearchImpl();
				consignment.setId(rs.getInt(COL_LOC_ID));
				consignment.setName(rs.getString(COL_LOC_NAME));
				consignment.setDescription(rs.getString(COL_LOC_DESC));
				consignment.setLocationGroup(rs.getString(COL_LOC_GROUP_NAME));
				list.add(consignment);
			}
			DBUtil.closeResultSet(rs);
			resultCount = list.size();
			// The count query runs only when the page may not hold every match, meaning a full
			// page or any later page. For example, startRecord 0 and recordCount 25 returning 10
			// rows gives a total of 10 with no second query, while 25 rows calls getSelectCount.
			if (resultCount == recordCount || startRecord > 0) {
				resultCount = helper.getSelectCount();
			}

		} catch (SQLException e) {
			e.printStackTrace();
			throw new ExceptionMainFree(CodeObjectConst.CONSIGNMENT, CodeErrorConst.DB_UNABLE_TO_FIND, e,new Object[]  {});
		}
		return new SearchResults<ConsignmentSearch>(resultCount, list);
	}

	/**
	 * Packs three values in fixed order: index 0 is the LocationRecord, index 1 its
	 * LocationGroupRecord, and index 2 the rows from getInventoryAtLoc. Callers read them by
	 * position.
	 */
	@Override
	public Object[] getDetails(int locID) {
		Object[] returnVal = new Object[3];
		LocationRecord record = getLocation(locID);
		returnVal[0] = record;
		returnVal[1] = getLocationGroup(record.getLocationGroupID());
		returnVal[2] = getInventoryAtLoc(record);
		
		return returnVal;
	}
	
	/**
	 * Returns whatever findByID gives; only SQLException is converted.
	 */
	@Override
	public LocationRecord getLocation(int locID) {
		LocationManager locationManager = new LocationManager(eveTransactionManager.getDBManager());
		try {
			return locationManager.findByID(locID);
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ExceptionMainFree(CodeObjectConst.LOCATION, CodeErrorConst.DB_UNABLE_TO_FIND, e,new Object[]  {});
		}
	}
	
	@Override
	public LocationGroupRecord getLocationGroup(int locationGroupID) {
		LocationGroupManager locationGroupManager = new LocationGroupManager(eveTransactionManager.getDBManager());
		try {
			return locationGroupManager.findByID(locationGroupID);
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ExceptionMainFree(CodeObjectConst.LOCATION, CodeErrorConst.DB_UNABLE_TO_FIND, e,new Object[]  {});
		}
	}

	/**
	 * Builds one row per tag stored at the location, combining the tag with its part, unit of
	 * measure, tracking, a chosen product ID and the location group's QB class ID.
	 */
	@Override
	public List<DefaultTableRowArray> getInventoryAtLoc(LocationRecord locationRecord) {
		DBManager dbManager  = eveTransactionManager.getDBManager();
		ProductManager prodManager = ProductManager.getInstance(dbManager);
		List<DefaultTableRowArray> info;
		
		TagManager tagManager = new TagManager(eveTransactionManager.getDBManager());
		ArrayList<TagRecord> tagList;
		try {
            // If the location has no tags, the loop never runs and an empty list is returned.
            tagList = tagManager.findAllByLocationID(locationRecord.getID());
			info = new ArrayList<DefaultTableRowArray>(tagList.size());
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ExceptionMainFree(CodeObjectConst.TAG, CodeErrorConst.DB_UNABLE_TO_FIND, e,new Object[]  {});
		}
		
		DataManager dataMan;
		ObjectManager objMan;
		try {
			dataMan = SapiFactory.createSapiCreator(module).createDataManager();
			objMan = SapiFactory.createSapiCreator(module).createObjectManager();
		} catch (SapiException e) {
			e.printStackTrace();
			throw new ExceptionMainFree(CodeObjectConst.UNKNOWN, CodeErrorConst.UNKNOWN, e,new Object[]  {});
		}
		
		// One CachedLookup serves the part and location group lookups for every tag in the loop.
		CachedLookup cachedLookup = new CachedLookup(dbManager);			
		for (TagRecord tagRecord : tagList) {
			PartRecord partRecord;
			try {
				partRecord = cachedLookup.getPart(tagRecord.getPartID());
			} catch (SQLException e) {
				e.printStackTrace();
				throw new ExceptionMainFree(CodeObjectConst.PART, CodeErrorConst.DB_UNABLE_TO_FIND, e,new Object[]  {});
			}
			Quantity onHand = tagRecord.getQty();
			// Available is on-hand minus committed, so a tag holding 10 with 3 committed gives 7.
			Quantity avai = tagRecord.getQty().subtract(tagRecord.getQtyCommitted());
			UOM uom = UOMModule.getUOM(partRecord.getUomID());
			Tracking tracking;
			try {
				tracking = objMan.getTracking(tagRecord.getID(),true);
			} catch (SQLException e) {
				e.printStackTrace();
				throw new ExceptionMainFree(CodeObjectConst.TAG, CodeErrorConst.DB_RETRIEVE, e,new Object[]  {});
			}
			
			
			// A default product ID below 1 means none is set. The first active product of the part
			// that isSaleProduct accepts is used instead, and if none qualifies the ID keeps its
			// original value.
			int prodID = partRecord.getDefaultProductID();
			if (prodID < 1) {
				Collection prods;
				try {
					prods = prodManager.findAllByPartID(partRecord.getID());
				} catch (SQLException e) {
					e.printStackTrace();
					throw new ExceptionMainFree(CodeObjectConst.PART, CodeErrorConst.DB_UNABLE_TO_FIND, e,new Object[]  {});
				}
				for (Iterator iterator = prods.iterator(); iterator.hasNext();) {
					ProductRecord productRecord = (ProductRecord)iterator.next();
					if (productRecord.isActiveFlag() && isSaleProduct(productRecord)) {
						prodID = productRecord.getID();
						break;
					}
				}
			}
						
			Tag tag;
			try {
				tag = dataMan.getTag(tagRecord);
                // The SAPI tag is given the location passed into this method.
                tag.setLocation(dataMan.getLocation(locationRecord));
			} catch (SapiException e) {
				e.printStackTrace();
				throw new ExceptionMainFree(CodeObjectConst.TAG, CodeErrorConst.DB_RETRIEVE, e,new Object[]  {});
			}
			
			LocationGroupRecord lgRecord;
			try {
				// The location group ID is the same on every pass, so each tag gets the same group
				// record.
				lgRecord = cachedLookup.getLocationGroup(locationRecord.getLocationGroupID());
			} catch (SQLException e) {
				e.printStackTrace();
				throw new ExceptionMainFree(CodeObjectConst.LOCATION_GROUP, CodeErrorConst.DB_UNABLE_TO_FIND, e,new Object[]  {});
			}
			
			Object row[];
			try {
				// Column order is fixed. The first eleven values are location name, tag number,
				// part number, part description, on-hand, available, UOM name, tracking text, the
				// time the row is built, tag creation date and product ID. The rest carry the
				// backing objects and IDs. Consumers address cells by index, so reordering shifts
				// every later column.
				row = new Object[] {
				    locationRecord.getName(),
				    String.valueOf(tagRecord.getNum()),
				    partRecord.getNum(),
				    partRecord.getDescription(),
				    onHand,
				    avai,
				    uom.getName(),
				    tracking.toString(),
				    new Date(),
				    tagRecord.getDateCreated(),
				    Integer.valueOf(prodID),
				    locationRecord,
				    tag,
                    objMan.getPart(partRecord),
				    Integer.valueOf(partRecord.getID()),
				    uom,
				    tracking,
				    Integer.valueOf(lgRecord.getQbClassID()),
					partRecord.getActiveFlag()};
				} catch (SapiException e) {
					e.printStackTrace();
					throw new ExceptionMainFree(CodeObjectConst.PART, CodeErrorConst.DB_RETRIEVE, e,new Object[]  {});
				}
			DefaultTableRowArray dtra = new DefaultTableRowArray(row);
			info.add(dtra);
		}
		return info;
	}

	/**
	 * Builds the Location query joined to its type, its group and the user-to-group link, so only
	 * locations in groups assigned to userID appear. Each optional filter is added only when its
	 * argument is positive or non-empty.
	 */
	private SelectHelper createConsignmentListQuery(int lgid, String locName, String desc, int userID, int tag, String COL_LOC_NAME, String COL_LOC_DESC, String COL_LOC_ID, String COL_LOC_GROUP_NAME) {
		SelectHelper helper = new SelectHelper(eveTransactionManager.getDBManager(), "Location");
		helper.addColumn("Location.typeID");
		helper.addAlias("Location.name", COL_LOC_NAME);
		helper.addAlias("Location.description", COL_LOC_DESC);
		helper.addAlias("Location.ID", COL_LOC_ID);
		helper.addAlias("LocationGroup.name", COL_LOC_GROUP_NAME);
		helper.addInnerJoin("LocationType", new String[]{"ID"}, new String[]{"Location.typeID"});
		helper.addInnerJoin("LocationGroup", "ID", "Location.locationGroupID");
		helper.addInnerJoin("UserToLG","locationGroupID","Location.locationGroupID");
		helper.andFilter("UserToLG.userID", Integer.valueOf(userID));
		
		if (lgid > 0) {
			helper.andFilter("Location.locationGroupID", Integer.valueOf(lgid));
		}	
		if (locName != null && locName.length() > 0) {
			helper.likeClause("Location.name", locName);
		}			
		if (desc != null && desc.length() > 0) {
			helper.likeClause("Location.description", desc);
		}	
		// The Tag join is added only for a tag search, so other searches do not produce a row per
		// tag.
		if (tag > 0) {
			helper.addLeftJoin("Tag", "locationID", "Location.ID");
			helper.andFilter("Tag.num",Integer.valueOf(tag));
		}	
		// consignment location type
		helper.andFilter("Location.typeID",Integer.valueOf(110));
		return helper;
	}
	
	/**
	 * Accepts a product unless its number contains the system property Product Core Mask after its
	 * first character, or its default sales-order item type is not SALE. Both checks run, and
	 * failing either one gives false.
	 */
	private boolean isSaleProduct(ProductRecord record) {
		boolean returnValue = true;
		String coreMask = System.getProperty("Product Core Mask","");
		if (record.getNum().indexOf(coreMask) > 0) {  
			returnValue = false;
		}
		if (record.getDefaultSOItemType() != SOItemTypeConst.SALE.getId()) {
			returnValue = false;
		}
		return returnValue;
	}
}
