/*
 * Imports and exports product tree categories as Name, Description and Path rows, where Path lists
 * ancestor names joined by colons. Import walks from record ID 1 by matching each name against its
 * parent's ID. When the node already exists, only its description is updated; otherwise an unsaved
 * record is created under the path's last node. Each record is saved, and after the final commit
 * the product module's tree refresh is triggered. Export loads every record into the shared nodes
 * map, which getPath then walks upward by parent ID, so exportData must fill nodes before getPath
 * is called.
 */
package com.dortevia.importexport.impl.product;

import com.peldatec.common.tables.producttree.ProductTreeRecord;
import com.peldatec.eve.modules.EVEModule;
import com.peldatec.eve.modules.ProductModule;
import com.peldatec.fb.util.FBException;
import com.peldatec.util.StringRowData;
import com.dortevia.importexport.IExport;
import com.dortevia.importexport.IImport;
import com.dortevia.importexport.impl.IEUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IEProductTreeCategoriesImpl implements IImport, IExport
{
	private static final String defaultExportFilename = "ProductTreeCategories.csv";
	private static final String exportDescription = "Export Product Tree Category information.";
	private static final String importDescription = "Import Product Tree Category information.";
	private static final String exportInstructionFile = "/com/dortevia/importexport/impl/product/importProductTreeCategories.html";
	private static final String importInstructionFile = "/com/dortevia/importexport/impl/product/importProductTreeCategories.html";

	public static String[] defaultHeader = new String[]{"Name", "Description", "Path"};

	/**
	 * Used both as the split pattern and as the path that means the root itself.
	 */
	public static String pathDelimiter = ":";

	private final transient Log log = LogFactory.getLog(getClass());

	/**
	 * Filled by exportData and read only by getPath.
	 */
	HashMap<Integer, ProductTreeRecord> nodes;

	public boolean importData(EVEModule eveModule, Object data, HashMap args, Object[] locGrpIDs, boolean commitEachLine) throws FBException
	{
		init(eveModule);
		int lineNumber = 0;
				try
		{
			// Import always assumes the default column order, whatever the file's first row says.
			StringRowData header = new StringRowData(defaultHeader);
			if (data instanceof List == false) throw new FBException (1505);
			List<StringRowData> rows = (List) data;
			Iterator<StringRowData> iter = rows.iterator();
			while (iter.hasNext())
			{
				StringRowData row = iter.next();
				lineNumber++;
				row.setColumnNames(header);
				// Both checks run on every iteration and advance to the next row in place; for
				// rows [Name.., Product.., Cat1..] the first pass skips two rows and imports Cat1.
				if (row.get(0).equalsIgnoreCase(header.get(0))) { row = iter.next(); lineNumber++; row.setColumnNames(header); }
				if (row.get(0).equalsIgnoreCase("Product")) { row = iter.next(); lineNumber++; row.setColumnNames(header); }

				String name = row.get("Name");
				String desc = row.get("Description");
				String path = row.get("Path");
				if (path.equals("") || path.length() == 0) // Make sure path specified
					throw new FBException("No path specified.");
				// An existing node keeps its name and parent; only the description changes.
				boolean exists = doesNodeExist(name, path);
				ProductTreeRecord pTree;
				if (exists)
				{
					pTree = findByPath(name, path);
					pTree.setDescription(desc);
				}
				else
				{
					pTree = createByPath(name, desc, path);
				}
				eveModule.save(pTree);
				if (commitEachLine) eveModule.commit();
			}
			eveModule.commit();
			// Runs once, after all rows are committed.
			ProductModule productModule = (ProductModule) eveModule.getInstance(ProductModule.class);
			productModule.refreshTreeTrigger();
			return true;
		}
		catch (Exception e)
		{
			// lineNumber includes skipped header and Product rows.
			eveModule.rollback();
			FBException fbe = new FBException(e, log);
			fbe.setMessage("The following lines of the CSV import do not have the correct format or contain incompatible data. Due to these errors, no information was imported. Please make the appropriate changes to these lines and re-import the file.\n\n"+e.getMessage() + "\nline Number: " + lineNumber);
			throw fbe;
		}
	}

	public ProductTreeRecord findByPath(String nodeName, String path) throws FBException
	{
		ProductTreeRecord pTree;
		try
		{
			if (path.equals("") || path.length() == 0) // Make sure path specified
				throw new FBException("Path not specified.");
			// Record ID 1 is treated as the root of every walk.
			pTree = IEUtil.productTreeManager.findByID(1); // get the root record
			if (path.equals(pathDelimiter)) // path is the root: look up the node directly under it
				return IEUtil.productTreeManager.findByNameAndParentID(nodeName, pTree.getID());
			// The node name is appended so the walk ends at the node itself; for path "A:B" and
			// name "C" the segments are A, B, C.
			path = path + pathDelimiter + nodeName;
			String[] pathArray = path.split(pathDelimiter);
			for (String name : pathArray)
			{
				// A "Product" segment is skipped wherever it appears, so "Product:A" walks the
				// same as "A".
				if (name.equals("Product")) continue;

				if (pTree == null) return null;
				ProductTreeRecord node = IEUtil.productTreeManager.findByNameAndParentID(name, pTree.getID());
				if (node == null)
					return null;
				else
					pTree = node;
			}
		}
		catch (Exception e)
		{
			// Wraps any error, including its own "Path not specified.", keeping the original
			// message.
			FBException fbe = new FBException(e, log);
			fbe.setMessage(e.getMessage());
			throw fbe;
		}
		return pTree;
	}

	/**
	 * Same walk as findByPath, answering only whether the node is there; a root path checks for
	 * the node directly under the root.
	 */
	public boolean doesNodeExist(String nodeName, String path) throws FBException
	{
		ProductTreeRecord pTree;
		try
		{
			if (path.equals("") || path.length() == 0) // Make sure path specified
				throw new FBException("Path not specified.");
			pTree = IEUtil.productTreeManager.findByID(1); // get the root record
			if (path.equals(pathDelimiter)) // path is the root: check for the node directly under it
				return IEUtil.productTreeManager.findByNameAndParentID(nodeName, pTree.getID()) != null;
			path = path + pathDelimiter + nodeName;
			String[] pathArray = path.split(pathDelimiter);
			for (String name : pathArray)
			{
				if (name.equals("Product")) continue;

				if (pTree == null) return false;
				ProductTreeRecord node = IEUtil.productTreeManager.findByNameAndParentID(name, pTree.getID());
				if (node == null)
					return false;
				else
					pTree = node;
			}
		}
		catch (Exception e)
		{
			FBException fbe = new FBException(e, log);
			fbe.setMessage(e.getMessage());
			throw fbe;
		}
		// Reached only after every segment matched, so pTree is the found node.
		return pTree != null;
	}

	/**
	 * Returns an unsaved record under the last node of the path; the caller saves it. A root path
	 * places the new node directly under the root.
	 */
	public ProductTreeRecord createByPath(String name, String desc, String path) throws FBException
	{
		try
		{
			if (path.equals("") || path.length() == 0) // Make sure path specified
				throw new FBException("Path not specified.");

			// Defaults are applied before the name, description and parent are set, so those three
			// win.
			ProductTreeRecord newNode = IEUtil.productTreeManager.getNewRecord();
			newNode.setDefaultValues();

			// check path
			ProductTreeRecord pTree = IEUtil.productTreeManager.findByID(1); // get the root record
			if (path.equals(pathDelimiter)) // the root node is the parent
			{
				newNode.setName(name);
				newNode.setDescription(desc);
				newNode.setParentID(pTree.getID());
				return newNode;
			}
			// Unlike the lookups, the name is not appended, so the walk ends at the parent; "A:B"
			// places the new node under B.
			String[] pathArray = path.split(pathDelimiter);
			for (String nodeName : pathArray)
			{
				if (nodeName.equals("Product")) continue;

				ProductTreeRecord child = IEUtil.productTreeManager.findByNameAndParentID(nodeName, pTree.getID());
				// Missing intermediate nodes are not created; the row fails instead.
				if (child == null)
					throw new FBException("Parent of node to create does not exist.");
				else
					pTree = child;
			}

			// path exists up to the parent
			newNode.setName(name);
			newNode.setDescription(desc);

			newNode.setParentID(pTree.getID());
			return newNode;

		}
		catch (Exception e)
		{
			FBException fbe = new FBException(e, log);
			fbe.setMessage(e.getMessage());
			throw fbe;
		}
	}

	public List exportData(EVEModule eveModule, HashMap args, Object[] locGrpIDs)
	{
		init(eveModule);
		ArrayList<StringRowData> exportedData = new ArrayList<StringRowData>();
		StringRowData header = new StringRowData ( defaultHeader );
		// Rebuilt on each export, so records from an earlier export do not linger.
		nodes = new HashMap<Integer, ProductTreeRecord>();
		try
		{
			// The header is always the first row of the output.
			exportedData.add(header);
			Collection<ProductTreeRecord> categories = IEUtil.productTreeManager.findAll();
			// index each product category by ID
			for (Iterator iterator = categories.iterator(); iterator.hasNext();)
			{
				ProductTreeRecord node = (ProductTreeRecord) iterator.next();
				nodes.put(node.getID(), node);
			}
			for (ProductTreeRecord pTree : categories)
			{
				String name = pTree.getName();
				String description = pTree.getDescription();
				String path = getPath(pTree.getID());

				StringRowData row = new StringRowData(header.size());
				row.setColumnNames(header);
				row.set("Name", name);
				row.set("Description", description);
				row.set("Path", path);
				exportedData.add(row);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Any failure discards everything, header included, and returns an empty list.
			return new ArrayList();
		}
		return exportedData;
	}

	/**
	 * Builds the path by prepending each ancestor's name; for C under B under A under root R, it
	 * builds ":B", then ":A:B", then ":R:A:B", and returns "R:A:B" after the leading delimiter is
	 * dropped.
	 */
	public String getPath(Integer id)
	{
		boolean done = false;
		ProductTreeRecord pTree;
		String path = "";
		try
		{
			pTree = (ProductTreeRecord) nodes.get(id);
			while (!done)
			{
				// A parent ID of 0 marks the top of the chain.
				if (pTree.getParentID() != 0)  // it has a parent
				{
					pTree = (ProductTreeRecord) nodes.get(pTree.getParentID());
					path = pathDelimiter + pTree.getName() + path;
				}
				else
				{
					done = true;
					// A top-level record gets ":" here, which becomes "" after the substring
					// below.
					if (path.equals(""))
						path = ":";
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Drops the leading delimiter left by prepending.
		path = path.substring(1);
		// a lone delimiter means no path
		if (path.equals(pathDelimiter))
		{
			path = "";
		}
		return path;
	}

	public String getDefaultExportFilename()
	{
		return defaultExportFilename;
	}

	public String getExportDescription()
	{
		return exportDescription;
	}

	public String getImportDescription()
	{
		return importDescription;
	}

	public String getExportInstructionFile()
	{
		return exportInstructionFile;
	}

	public String getImportInstructionFile()
	{
		return importInstructionFile;
	}

	private void init(EVEModule eveModule)
	{
		IEUtil.init(eveModule);
	}
}
