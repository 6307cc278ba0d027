package com.peldatec.fb.util;

import com.peldatec.client.common.ClientProperties;
import com.peldatec.client.common.EVEManagerUtil;
import com.peldatec.common.CacheListType;
import com.peldatec.common.MethodConst;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.modules.PaymentTermsModule;
import com.peldatec.util.KeyConst;
import com.peldatec.util.URLConst;
import com.peldatec.util.Util;
import com.dortevia.fbdata.custom.CustomFieldFpo;
import com.dortevia.fbdata.inventory.PartSearchImpl;
import com.dortevia.fbdata.inventory.ProductSearchImpl;
import com.dortevia.fbdata.setup.CustomListItemSearch;
import com.dortevia.fbdata.setup.CustomListSearch;
import com.dortevia.fbdata.setup.SysUserFpo;
import com.dortevia.fbo.CustomField;
import com.dortevia.fbo.CustomList;
import com.dortevia.fbo.impl.CustomFieldImpl;
import com.dortevia.fbo.impl.CustomListImpl;
import com.dortevia.gui.combobox.FBComboBox;
import com.dortevia.gui.combobox.FBNameFilter;
import com.dortevia.gui.misc.GUIProperties;
import com.dortevia.gui.rowdata.NameRowData;
import com.dortevia.gui.util.UtilGui;
import com.dortevia.integration.ups.UPSConst;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.TableConst;
import com.dortevia.util.logging.FBLogger;
import com.peldatec.eve.event.MesgConst;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.ImageIcon;

import org.apache.commons.lang.StringUtils;

public class ClientUtil {

	/** Private constructor for utility class */
	private ClientUtil() {
	}

	/**
	 * Get the next order number from the server using the name from the FbiConst GetIncProperty
	 * method.
	 *
	 * @param property  the property to get.
	 * @param increment whether or not to increment the value on the server.
	 * @return the next order number to use in a new order.
	 */
	public static String getNextOrderNumber(String property, boolean increment) {
		EVEvent event;
		// The flag picks the server method: GET_INC_PROPERTY advances the stored value,
		// GET_PROPERTY only reads it, so a preview call with false does not consume a number.
		if (increment) {
			event = (EVEManagerUtil.getEveManager().createRequest(MethodConst.GET_INC_PROPERTY));
		} else {
			event = (EVEManagerUtil.getEveManager().createRequest(MethodConst.GET_PROPERTY));
		}
		event.add("key", property);
		EVEvent result = EVEManagerUtil.getEveManager().sendAndWait(event);
		String value = (String) result.get("value");
		// Keep the order number in the system properties
		if (value != null) {
			System.setProperty(property, value);
		}
		return value;
	}

	/**
	 * Get the next order number from the server using the name from the FbiConst GetIncProperty
	 * method.
	 *
	 * @param property the property to get.
	 * @return the next order number to use in a new order.
	 */
	public static String getNextOrderNumberNotNull(String property) {
		// Same flow as getNextOrderNumber but always uses the incrementing not-null server method.
		EVEvent event = (EVEManagerUtil.getEveManager().createRequest(MethodConst.GET_INC_PROPERTY_NOT_NULL));
		event.add("key", property);

		EVEvent result = EVEManagerUtil.getEveManager().sendAndWait(event);
		String value = (String) result.get("value");

		// Keep the order number in the system properties
		if (value != null) {
			System.setProperty(property, value);
		}
		return value;
	}

	/**
	 * Common method to get the next number from FBI.
	 *
	 * @param type        the order type to create.
	 * @param methodConst the method to call.
	 * @return the next order number to use in the newly opened doc.
	 */
	public static String getNextNumber(String type, MethodConst methodConst) {
		EVEvent event = (EVEManagerUtil.getEveManager().createRequest(methodConst));
		event.add(KeyConst.TYPE, type);
		EVEvent reply = EVEManagerUtil.getEveManager().sendAndWait(event);
		return reply.getString(KeyConst.ORDER_NUM);
	}

	/**
	 * This is used to get the next tag number by calling GetNextInventoryTagNum method from the
	 * server.
	 *
	 * @return the next tag number.
	 */
	public static long getNextTagNum() {
		// Stays 0 when the call fails or the reply is not type 102, so callers must treat 0 as no
		// number.
		long num = 0;

		try {
			EVEvent event = (EVEManagerUtil.getEveManager().createRequest(MethodConst.GET_NEXT_INVENTORY_TAG_NUM));
			EVEvent reply = EVEManagerUtil.getEveManager().sendAndWait(event);

			// Only message type 102 is taken as a successful reply; any other type keeps the
			// default of 0.
			if (reply != null && reply.getMessageType() == MesgConst.MSG_RESPONSE) {
				num = reply.getLong("TagNum");
			}
		} catch (Exception e) {
			FBLogger.error("Could not get the next tag number.", e);
		}

		return num;
	}

	/**
	 * Method validates that the tag number is unique on the server.
	 *
	 * @param num the long tag number to check.
	 * @return true if the tag number is unique, false otherwise.
	 */
	public static boolean isTagNumUnique(long num) {
		boolean correct;
		EVEvent event;
		EVEvent reply = null;
		// -1 stands for no reply, which makes a null response count as not unique.
		int msgType = -1;

		event = (EVEManagerUtil.getEveManager().createRequest(MethodConst.CHECK_INVENTORY_TAG_NUM));
		event.add("TagNum", num);
		reply = EVEManagerUtil.getEveManager().sendAndWait(event);

		if (reply != null) {
			msgType = reply.getMessageType();
		}

		// Unique only when the server answers with message type 102; any other reply or none means
		// false.
		correct = (msgType == MesgConst.MSG_RESPONSE);

		return correct;
	}

	/**
	 * Returns the default payment terms id.
	 *
	 * @return the default payment terms id.
	 */
	public static int getDefaultPaymentTermsID() {
		return PaymentTermsModule.getDefaultPaymentTermsID();
	}

	/**
	 * Read from the client cache, not the server; the cast assumes the USER cache holds SysUserFpo
	 * entries.
	 */
	public static SysUserFpo getUser(int userID) {
		return CacheListType.USER.getFbData(userID);
	}

	public static boolean upsSetup() {
		EVEvent request =
				(EVEManagerUtil.getEveManager().createRequest(MethodConst.INTEGRATION_UPS_IS_INTEGRATED));
		EVEvent response = null;
		response = EVEManagerUtil.getEveManager().sendAndWait(request);
		// The response is read without a null check, unlike isTagNumUnique.
		return response.getBoolean(UPSConst.INTEGRATED.getString());
	}

	/**
	 * Sets the last file path, where the file path is successfully saved.
	 *
	 * @param file the file to be saved.
	 */
	public static void saveLastFilePath(File file) {
		// If getCanonicalPath throws, the path stays empty and lastIndexOf returns -1, so
		// substring(0, -1) throws.
		String filePath = "";
		try {
			filePath = file.getCanonicalPath();
		} catch (IOException ioe) {
		}
		// Keeps only the parent directory, e.g. a path ending in a separator followed by
		// report.csv stores everything before that separator.
		ClientProperties.setProperty("lastSavedLocation", filePath.substring(0, filePath.lastIndexOf(File.separator)));//NON-NLS
	}

	public static String getChatUrl() {
		return Util.getResponseFromUrl(URLConst.CHAT_URL.getUrl(), new HashMap<>());

	}

	/**
	 * Without a connection nothing is saved; the send does not wait for a reply.
	 */
	public static void saveGuiProperties() {
		if (!EVEManagerUtil.getEveManager().isConnected()) {
			return;
		}
		EVEvent request;
		request = EVEManagerUtil.getEveManager().createRequest(MethodConst.SAVE_GUI_PROPERTIES);
		request.addObject(KeyConst.GUI_PROPERTIES, GUIProperties.getGuiProperties());
		EVEManagerUtil.getEveManager().send(request, false);
	}

	public static void showPartImage(int partID) {
		PartSearchImpl part = CacheListType.PART.getFbData(partID);
		if (part == null) {
			return;
		}
		String number = part.getNumber();
		String description = part.getDescription();
		showImage(TableConst.PART, number, description, partID);
	}

	public static void showProductImage(int productID) {
		ProductSearchImpl product = CacheListType.PRODUCT.getFbData(productID);
		if (product == null) {
			return;
		}
		String number = product.getProductNum();
		String description = product.getProductDesc();
		showImage(TableConst.PRODUCT, number, description, productID);
	}

	/**
	 * A non-null recordID takes precedence; number is then used only for the dialog title.
	 */
	public static boolean showImage(TableConst table, String number,
									String description, Integer recordID) {
		EVEvent request = EVEManagerUtil.getEveManager().createRequest(MethodConst.GET_IMAGE);
		request.add(KeyConst.TableName, table.getName());
		if (recordID == null) {
			request.add(KeyConst.NUMBER, number);
		} else {
			request.add(KeyConst.RecordID, recordID);
		}
		EVEvent response = EVEManagerUtil.getEveManager().sendAndWait(request);
		// Returns false when the server reports an exception or sends no image; decode failures
		// still return true.
		if (response.isMessageException()) {
			return false;
		}
		byte[] fileContents = response.getEncodedBytes(KeyConst.IMAGE);
		if (fileContents == null) {
			return false;
		}
		try {
			ImageIcon image = new ImageIcon(Util.decodeBytes(fileContents));
			// The table name is split on camel case for the title, e.g. "SalesOrder" becomes
			// "Sales Order".
			UtilGui.showImageMessageDialog(image, String.join(" ", StringUtils.splitByCharacterTypeCamelCase(table.getName())) + ": " + number + " - " + description);// NON-NLS
		} catch (IOException ioException) {
			// ignore
		}
		return true;
	}

	public static List<CustomField> getModuleCustomFields(RecordTypeConst recordType, boolean onlyUsedInAdvancedSearch) {
		List<CustomField> customFieldList = new ArrayList<>();
		List<CustomFieldFpo> cacheList = CacheListType.CUSTOM_FIELD.getList();
		for (CustomFieldFpo customFieldFpo : cacheList) {
			// With onlyUsedInAdvancedSearch false, inactive fields are included as well.
			if (customFieldFpo.getTableId() == recordType.getId() &&
					(!onlyUsedInAdvancedSearch || customFieldFpo.isActiveFlag())) {
				CustomField customField = new CustomFieldImpl(customFieldFpo);
				customField.setCustomList(getCustomList(customFieldFpo.getListId()));
				customFieldList.add(customField);
			}
		}
		// Sorting with null uses the natural ordering of CustomField, so it must be Comparable.
		customFieldList.sort(null);
		return customFieldList;
	}

	private static CustomList getCustomList(int listId) {
		CustomListSearch customListSearch = CacheListType.CUSTOM_FIELD_LIST.getFbData(listId);
		if (customListSearch == null) {
			// A missing list gives an empty CustomListImpl rather than null.
			return new CustomListImpl();
		}
		return new CustomListImpl(customListSearch);
	}

	public static void loadCustomList(String listName, FBComboBox<NameRowData> cboList) {
		CustomListSearch customList = CacheListType.CUSTOM_FIELD_LIST.getByPropertyIgnoreCase(listName, CustomListSearch::getName);
		if (customList != null) {
			List<NameRowData> itemsAsNameRowData = getItemsAsNameRowData(customList.getItemList());
			cboList.setFilter(new FBNameFilter(itemsAsNameRowData), NameRowData.getSettings());
		}
	}

	private static List<NameRowData> getItemsAsNameRowData(List<CustomListItemSearch> customItemList) {
		List<NameRowData> itemList = new ArrayList<>();
		for (CustomListItemSearch customListItem : customItemList) {
			itemList.add(new NameRowData(customListItem.getId(), customListItem.getName()));
		}
		// A blank entry with id 0 is put first so the combo box can show no selection.
		itemList.add(0, new NameRowData(0, ""));
		return itemList;
	}

	public static String getTitleText(String number, String description) {
		String newTitle = number + " - " + description;
		// Titles over 100 characters drop the description and show the number alone.
		if (newTitle.length() > 100) {
			newTitle = number;
		}
		return newTitle;
	}
}
