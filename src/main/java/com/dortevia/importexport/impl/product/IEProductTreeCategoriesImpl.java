package com.dortevia.importexport.impl.product;

import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.modules.logic.inventory.LogicProduct;
import com.peldatec.util.StringRowData;
import com.peldatec.util.Util;
import com.dortevia.fbdata.custom.CustomFieldFpo;
import com.dortevia.fbdata.product.ProductTreeFpo;
import com.dortevia.importexport.FishbowlExport;
import com.dortevia.importexport.FishbowlImport;
import com.dortevia.importexport.impl.IEBaseImpl;
import com.dortevia.util.annotation.transactional.FbNewTransactional;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Import and export of product tree categories by colon-separated path. The root node has ID 1,
 * and its name, "Product", is skipped in paths.
 */
@FishbowlImport(name = "ImportProductTreeCategories")
@FishbowlExport(name = "ExportProductTreeCategories")
@SuppressWarnings({"rawtypes"})
public class IEProductTreeCategoriesImpl extends IEBaseImpl {

	public static final String COL_PATH = "Path";
	public static final String COL_DESCRIPTION = "Description";
	public static final String COL_NAME = "Name";
	public static final String ROOT_NAME = "Product";
	/**
	 * Cached columns/labels which this class uses for import
	 */
	public static String[] defaultHeader = {
			COL_NAME, COL_DESCRIPTION, COL_PATH
	};

	/**
	 * Controller provided class constants
	 */
	private static final String defaultFilename = "ProductTreeCategories.csv";
	private static final String exportDescription = "Export Product Tree Category information.";
	private static final String importDescription = "Import Product Tree Category information.";
	private static final String instructionFile = "/importexport/product/importProductTreeCategories.html";
	private static String pathDelimiter = ":";
	private Map<Integer, ProductTreeFpo> nodes;
	@Autowired
	private IEProductTreeCategoriesImpl self;


	@Autowired
	private LogicProduct logicProduct;

	/**
	 * Default constructor, set class/module specific constants
	 */
	public IEProductTreeCategoriesImpl() {
		super(defaultFilename, exportDescription, importDescription, instructionFile);
	}

	@Override
	public List<StringRowData> getDefaultHeader(final boolean isImport) {
		List<StringRowData> headerList = new ArrayList<>();
		headerList.add(new StringRowData(defaultHeader));
		return headerList;
	}

	@Override
	public boolean doImport(final Object data, final Map args, final Integer[] locationGroupIds, final boolean commitEachLine) throws FBException{
		// Rows are sorted by path so that parent categories are created before their children, for
		// example "Product" before "Product:Tools". The header row, whose Path cell reads "Path",
		// always sorts first.
		List<StringRowData> rows = getRowList(data);

		//so we create categories in the correct order

		rows.sort(new RowComparator());

		try {
			return doImport(data, args, COL_NAME, defaultHeader, self, null, commitEachLine);
		} finally {
			// The product tree refresh runs even when the import fails, so the tree reflects any
			// rows already committed.
			logicProduct.refreshTreeTrigger();
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	@FbNewTransactional
	public void importRow(final StringRowData row, final Map args, final List<CustomFieldFpo> customFieldFpoList) throws FBException {
		// A first column of "Product" (case-insensitive) marks a root row, which cannot be
		// imported and is skipped.
		if ("Product".equalsIgnoreCase(row.get(0))) {
			return;
		}

		String name = row.get(COL_NAME);
		String desc = row.get(COL_DESCRIPTION);
		String path = row.get(COL_PATH);

		//validate path and name
		if (path.isEmpty()) {
			throw new FBException("No path specified.");
		} else if (name.contains(pathDelimiter)) {
			throw new FBException("Name cannot have a '" + pathDelimiter + "' in it.");
		}

		//get rid of white space around the path segments
		String[] splitPath = path.split(pathDelimiter);
		for (int i = 0; i < splitPath.length; i++) {
			splitPath[i] = splitPath[i].trim();
		}
		path = String.join(pathDelimiter, splitPath);

		// check if this node already exists on the tree
		boolean exists = doesNodeExist(name, path);
		ProductTreeFpo pTree;
		if (exists) {
			pTree = findByPath(name, path);
			pTree.setDescription(desc);
		} else {
			//create the node
			pTree = createByPath(name, desc, path);
		}
		getProductTreeRepository().save(pTree);
	}

	//finds the node with the given name under the given path (directly under the product node if the path is only the delimiter)

	private ProductTreeFpo findByPath(String nodeName, String path) throws FBException {
		if (Util.isEmpty(path)) {
			throw new FBException("Path not specified.");
		}
		ProductTreeFpo pTree = getProductTreeRepository().findById(1);
		// A path of ":" alone stands for the root, so the node is looked up directly under it.
		if (path.equals(pathDelimiter)) {
			return getProductTreeRepository().findByNameAndParentId(nodeName, pTree.getId());
		}
		path = path + pathDelimiter + nodeName;
		String[] pathArray = path.split(pathDelimiter);
		for (String name : pathArray) {
			// The ROOT_NAME segment is skipped because walking starts at the root node. The
			// comparison is case-sensitive, unlike the check in importRow.
			if (!name.equals(ROOT_NAME)) {
				if (pTree == null) {
					return null;
				}
				ProductTreeFpo node = getProductTreeRepository().findByNameAndParentId(name, pTree.getId());
				if (node == null) {
					return null;
				}
				pTree = node;
			}
		}
		return pTree;
	}

	/**
	 * Checks to see if the path is explicitly defined on the tree. For example, Product:Part:Composite is defined
	 * but Product:Part:Composite:Test is not. So if you search for Product:Part:Composite (root:parent:child) it
	 * will return true, but if you search for Test:Child it will return false.
	 * Passes over the Product category as this is not a real category..
	 *
	 * @param nodeName node name
	 * @param path node path
	 */

	private boolean doesNodeExist(String nodeName, String path) throws FBException {
		if (Util.isEmpty(path)) {
			throw new FBException("Path not specified.");
		}

		ProductTreeFpo pTree = getProductTreeRepository().findById(1);
		if (path.equals(pathDelimiter)) {
			return getProductTreeRepository().findByNameAndParentId(nodeName, pTree.getId()) != null;
		}
		path = path + pathDelimiter + nodeName;
		String[] pathArray = path.split(pathDelimiter);
		for (String name : pathArray) {
			if (!name.equals(ROOT_NAME)) {
				if (pTree == null) {
					return false;
				}
				ProductTreeFpo node = getProductTreeRepository().findByNameAndParentId(name, pTree.getId());
				if (node == null) {
					return false;
				}
				pTree = node;
			}
		}
		return pTree != null;
	}

	//creates a single node by searching for the parent (directly under the product node if the path is only the delimiter Ex: ":")

	private ProductTreeFpo createByPath(String name, String desc, String path) throws FBException {
		if (Util.isEmpty(path)) {
			throw new FBException("Path not specified.");
		}

		ProductTreeFpo newNode = new ProductTreeFpo();
		newNode.setDefaultValues();

		//this will always be the product object
		ProductTreeFpo pTree = getProductTreeRepository().findById(1);
		// A ":" path splits into no segments, so the node is placed directly under the root.
		String[] pathArray = path.split(pathDelimiter);
		for (String nodeName : pathArray) {
			if (!nodeName.equals(ROOT_NAME)) {
				ProductTreeFpo child = getProductTreeRepository().findByNameAndParentId(nodeName, pTree.getId());
				// Nodes are created one level per row, and missing ancestors are never created
				// automatically.
				if (child == null) {
					// Every node of the parent path must already exist
					throw new FBException("Parent of node to create does not exist.");
				}

				pTree = child;
			}
		}
		newNode.setName(name);
		newNode.setDescription(desc);
		newNode.setParentId(pTree.getId());

		return newNode;
	}

	@Override
	public List<StringRowData> doExport(final Map args, final Integer[] locationGroupIds) {

		List<StringRowData> exportedData = new ArrayList<>();

		StringRowData header = new StringRowData(defaultHeader);
		// The map of all nodes by ID lets getPath walk the parents without further queries.
		nodes = new HashMap<>();

		// Add standard header
		exportedData.add(header);

		List<ProductTreeFpo> categories = getProductTreeRepository().findAll();
		for (ProductTreeFpo treeNode : categories) {
			ProductTreeFpo node = treeNode;
			nodes.put(node.getId(), node);
		}

		for (ProductTreeFpo pTree : categories) {
			String name = pTree.getName();
			String description = pTree.getDescription();
			String path = getPath(pTree.getId());

			StringRowData row = new StringRowData(header.size());
			row.setColumnNames(header);

			row.set(COL_NAME, name);
			row.set(COL_DESCRIPTION, description);
			row.set(COL_PATH, path);

			// Adding to the list
			exportedData.add(row);
		}

		return exportedData;

	}

	//create a path from the root using ":" as the delimiter using the exported node map
	private String getPath(Integer id) {
		// The path is built from the parent's ancestors outward, so it names the parent path, not
		// the node itself. The root (parent ID 0) yields "".
		boolean done = false;
		String path = "";

		ProductTreeFpo pTree = nodes.get(id);

		while (!done) {
			if (pTree.getParentId() == 0) {
				done = true;
				if (path.isEmpty()) {
					path = ":";
				}
				continue;
			}
			// A node whose parent ID is not in the map causes a NullPointerException here.
			pTree = nodes.get(pTree.getParentId());
			path = pathDelimiter + pTree.getName() + path;
		}

		//remove first path delimiter
		path = path.substring(1);

		if (pathDelimiter.equals(path)) {
			path = "";
		}

		return path;
	}

	/**
	 * Comparator class to sort the row elements after they have been loaded into the
	 * file row list.
	 */
	protected static class RowComparator implements Comparator<StringRowData> {
		@Override
		public int compare(final StringRowData o1, final StringRowData o2) {
			// The header row is the one whose Path cell holds the column name itself, and it sorts
			// first.
			if (o1.get(COL_PATH).equals(COL_PATH)) {
				return -1;
			} else if (o2.get(COL_PATH).equals(COL_PATH)) {
				return 1;
			} else {
				return o1.get(COL_PATH).compareTo(o2.get(COL_PATH));
			}
		}
	}

}
