/*
 * Imports and exports CSV rows that link products to nodes of a product tree, each row holding a
 * product number and a colon-separated path of node names. Export loads every tree node into the
 * nodes map, then rebuilds each link's path by following parent IDs up to a node whose parent ID
 * is 0. Import resolves each path downward from the node with ID 1 by matching names, and saves a
 * new link unless one already exists. Both entry points call init first, so IEUtil is set up with
 * the given module before its managers are used.
 */
package com.dortevia.importexport.impl.product;

import com.peldatec.common.tables.product.ProductRecord;
import com.peldatec.common.tables.producttotree.ProductToTreeRecord;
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

public class IEProductTreeImpl implements IImport,IExport {
    private final transient Log log = LogFactory.getLog(getClass());
    private static final String defaultExportFilename = "ProductTree.csv";
    private static final String exportDescription = "Export Product Tree information.";
    private static final String importDescription = "Import Product Tree information.";
    /**
     * Both instruction getters return this same HTML resource path.
     */
    private static final String exportInstructionFile =
            "/com/dortevia/importexport/impl/product/importProductTree.html";
    private static final String importInstructionFile =
            "/com/dortevia/importexport/impl/product/importProductTree.html";
    /**
     * These column names are written as the header row on export and label the columns of each
     * imported row, so rows can be read by name. Because the array is public and static, a change
     * affects every instance.
     */
    public static String[] defaultHeader = {"ProductNumber", "Path"};
    /**
     * Separates node names in a path. String.split also receives it as a regular expression, where
     * a colon has no special meaning.
     */
    public static String pathDelimiter = ":";
    /**
     * Maps node ID to node. exportData fills it and getPath reads it; it stays null until an
     * export runs, so getPath works only after one.
     */
    HashMap<Integer, ProductTreeRecord> nodes;

    public IEProductTreeImpl() {}


    /**
     * Handles every row in one pass, saving one link per valid row, then commits and refreshes the
     * product tree trigger. Any failure rolls back and is rethrown with the message and the count
     * of rows read so far. data must be a List of StringRowData; anything else throws error 1505,
     * which is wrapped the same way.
     */
    public boolean importData(EVEModule eveModule, Object data, HashMap args,
                              Object[] locGrpIDs,
                              boolean commitEachLine) throws FBException {
        init(eveModule);
        int lineNumber = 0;
        try {
            StringRowData header = new StringRowData(defaultHeader);
            if (data instanceof List) {
                List<StringRowData> rows = (List) data;
                Iterator<StringRowData> iter = rows.iterator();
                while (iter.hasNext()) {
                    StringRowData row = iter.next();
                    lineNumber++;
                    row.setColumnNames(header);
                    // Any row whose first cell matches the header name, ignoring case, is taken as
                    // a header. The next row is read in its place without checking hasNext, so a
                    // header as the last row ends the import with an exception.
                    if (row.get(0).equalsIgnoreCase(header.get(0))) {
                        row = iter.next();
                        lineNumber++;
                        row.setColumnNames(header);
                    }
                    String productNum = row.get("ProductNumber");
                    String path = row.get("Path");
                    if (productNum.equals("") || productNum.length() == 0) throw new FBException("No product number.");
                    ProductRecord product =
                        IEUtil.productManager.findByNumber(productNum);
                    if (product == null) throw new FBException("Invalid product number.");
                    if (path.equals("") || path.length() == 0) throw new FBException("No path specified.");
                    
                    // doesNodeExist and findByPath walk the same path. This first walk turns a
                    // missing node into "Invalid path." before findByPath is used.
                    boolean exists = doesNodeExist(path);
                    if (!exists) throw new FBException("Invalid path.");
                    
                    ProductTreeRecord pTree = findByPath(path);
                    boolean recordExists = doesRecordExist(product, pTree);
                    // A product already linked to this node is skipped without error, so importing
                    // the same file again adds no duplicate links.
                    if (recordExists) continue;

                    ProductToTreeRecord pToTree =
                        IEUtil.productToTreeManager.getNewRecord();
                    pToTree.setDefaultValues();
                    pToTree.setProductID(product.getID());
                    pToTree.setProductTreeID(pTree.getID());
                    eveModule.save(pToTree);
                    // With commitEachLine each saved link is committed at once. The commit after
                    // the loop runs either way.
                    if (commitEachLine)
                        eveModule.commit();
                }
            } else {
                throw new FBException(1505);
            }
            eveModule.commit();
            ProductModule productModule =
                (ProductModule)eveModule.getInstance(ProductModule.class);
            // Reached only after the final commit returns without an exception.
            productModule.refreshTreeTrigger();
        } catch (Exception e) {
            eveModule.rollback();
            // The message is replaced so the user sees the generic text, the cause's message and
            // the row count. lineNumber counts header rows too, so it matches the row's position
            // in the input list.
            FBException fbe = new FBException(e, log);
            fbe.setMessage("The following lines of the CSV import do not " +
                "have the correct format or contain incompatible data. Due " +
                "to these errors, no information was imported. Please make " +
                "the appropriate changes to these lines and re-import the " +
                "file.\n\n" + e.getMessage() + "\n" + "line Number: " + lineNumber);
            throw fbe;
        }
        return true;
    }
    
    /**
     * Walks down from the node with ID 1, taking one child per segment and matching by name under
     * the current parent. For example, "Product:Tools:Hammers" splits into three segments:
     * "Product" is skipped, Tools is looked up under node 1 and Hammers under Tools. Returns null
     * as soon as a segment has no match; a path that is only the delimiter returns node 1 itself.
     */
    public ProductTreeRecord findByPath(String path) throws FBException{
        try {
            if (path.equals("") || path.length() == 0) throw new FBException("Path not specified.");
            ProductTreeRecord pTree = IEUtil.productTreeManager.findByID(1);
            if (path.equals(pathDelimiter))
                return pTree;
            String[] pathArray = path.split(pathDelimiter);

            for (String name : pathArray) {
                // Every segment spelled exactly "Product" is skipped wherever it occurs. An empty
                // segment, such as the one a leading colon produces, is looked up as a name.
                if (!name.equals("Product")) {
                    if (pTree == null)
                        return null;
                    ProductTreeRecord node =
                        IEUtil.productTreeManager.findByNameAndParentID(name,
                                                                        pTree.getID());
                    if (node == null)
                        return null;
                    else
                        pTree = node;
                }
            }
            return pTree;
        } catch (Exception e) {
            FBException fbe = new FBException(e, log);
            fbe.setMessage(e.getMessage());
            throw fbe;
        }
    }
    
    /**
     * Uses the same walk as findByPath but reports only whether it reaches a node. A path that is
     * only the delimiter yields true without checking that node 1 was found.
     */
    public boolean doesNodeExist(String path) throws FBException {
        boolean result = false;
        try {
            if (path.equals("") || path.length() == 0) throw new FBException("Path not specified.");
            ProductTreeRecord pTree = IEUtil.productTreeManager.findByID(1);
            if (path.equals(pathDelimiter))
                return true;
            String[] pathArray = path.split(pathDelimiter);

            for (String name : pathArray) {
                if (!name.equals("Product")) {
                    if (pTree == null)
                        return false;
                    ProductTreeRecord node =
                        IEUtil.productTreeManager.findByNameAndParentID(name,
                                                                        pTree.getID());
                    if (node == null)
                        return false;
                    else
                        pTree = node;
                }
            }
            if (pTree != null) {
                result = true;
            } else {
                result = false;
            }
        } catch (Exception e) {
            FBException fbe = new FBException(e, log);
            fbe.setMessage(e.getMessage());
            throw fbe;
        }
        return result;
    }

    /**
     * True when a link between this product and this tree node is already stored. A null product
     * or node causes an exception, which is wrapped and rethrown.
     */
    public boolean doesRecordExist(ProductRecord product,
                                   ProductTreeRecord pTree) throws FBException {
        try {
            ProductToTreeRecord productTree =
                IEUtil.productToTreeManager.findByProductIDAndParentID(product.getID(),
                                                                       pTree.getID());
            if (productTree != null) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            FBException fbe = new FBException(e, log);
            fbe.setMessage(e.getMessage());
            throw fbe;
        }
    }

    /**
     * Returns a new record holding defaults, name and description, whose parent is the node the
     * path resolves to; the record is not saved here. Unlike findByPath, a missing segment throws
     * instead of returning null. A path that is only the delimiter returns node 1 rather than a
     * new record, and name and desc are ignored.
     */
    public ProductTreeRecord createByPath(String name, String desc,
                                          String path) throws FBException {
        try {
            if (path.equals("") || path.length() == 0) throw new FBException("Path not specified.");
            ProductTreeRecord newNode =
                IEUtil.productTreeManager.getNewRecord();
            newNode.setDefaultValues();
            ProductTreeRecord pTree = IEUtil.productTreeManager.findByID(1);
            if (path.equals(pathDelimiter))
                return pTree;
            String[] pathArray = path.split(pathDelimiter);
            for (String nodeName : pathArray) {
                if (!nodeName.equals("Product")) {
                    ProductTreeRecord child =
                        IEUtil.productTreeManager.findByNameAndParentID(nodeName,
                                                                        pTree.getID());
                    if (child == null)
                        throw new FBException("Parent of node to create does not exist.");
                    else {
                        pTree = child;
                    }
                }
            }
            newNode.setName(name);
            newNode.setDescription(desc);
            newNode.setParentID(pTree.getID());
            return newNode;
        } catch (Exception e) {
            FBException fbe = new FBException(e, log);
            fbe.setMessage(e.getMessage());
            throw fbe;
        }

    }

    /**
     * Returns the header row followed by one row per product-to-tree link. Any exception prints
     * its stack trace and yields an empty list, without even the header, instead of the rows built
     * so far.
     */
    public List exportData(EVEModule eveModule, HashMap args,
                           Object[] locGrpIDs) {
        init(eveModule);
        List<StringRowData> exportedData = new ArrayList<StringRowData>();
        StringRowData header = new StringRowData(defaultHeader);
        try {
            exportedData.add(header);
            // Rebuilt on each export so that getPath sees the current tree.
            nodes = new HashMap<Integer, ProductTreeRecord>();
            Collection<ProductTreeRecord> treeNodes =
                IEUtil.productTreeManager.findAll();
            for (ProductTreeRecord treeNode : treeNodes) {
                ProductTreeRecord node = treeNode;
                nodes.put(node.getID(), node);
            }
            Collection<ProductToTreeRecord> productToTrees =
                IEUtil.productToTreeManager.findAll();
            for (ProductToTreeRecord pTree : productToTrees) {
                ProductRecord product =
                    IEUtil.cachedLookup.getProduct(pTree.getProductID());
                ProductTreeRecord node =
                    nodes.get(pTree.getProductTreeID());
                String name = product.getNum();
                String path = getPath(node.getID());

                StringRowData row = new StringRowData(header.size());
                row.setColumnNames(header);

                row.set("ProductNumber", name);
                row.set("Path", path);
                
                exportedData.add(row);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<StringRowData>();
        }
        return exportedData;
    }

    /**
     * Builds the path by prepending each name while following parent IDs until it reaches a node
     * with parent ID 0. For nodes Product (parent 0), Tools and Hammers, getPath of Hammers builds
     * ":Hammers", then ":Tools:Hammers", then ":Product:Tools:Hammers". Cutting the leading
     * delimiter gives "Product:Tools:Hammers", which findByPath resolves back to the same node.
     */
    public String getPath(Integer id) {
        boolean done = false;
        String path = "";
        try {
            ProductTreeRecord pTree = nodes.get(id);
            path = pathDelimiter + pTree.getName();
            while (!done) {
                if (pTree.getParentID() == 0) {
                    done = true;
                } else {
                    pTree = nodes.get(pTree.getParentID());
                    path = pathDelimiter + pTree.getName() + path;
                }

            }
        } catch (Exception e) {
            // A parent ID missing from nodes ends the walk here and leaves the path built so far.
            e.printStackTrace();
        }
        path = path.substring(1);
        // A result that is only the delimiter becomes an empty string.
        if (path.equals(pathDelimiter))
            path = "";
        return path;
    }

    public String getDefaultExportFilename() {
        return defaultExportFilename;
    }

    public String getExportDescription() {
        return exportDescription;
    }

    public String getImportDescription() {
        return importDescription;
    }

    public String getExportInstructionFile() {
        return exportInstructionFile;
    }

    public String getImportInstructionFile() {
        return importInstructionFile;
    }

    /**
     * Passes the module to IEUtil.init before importData or exportData reach IEUtil's managers and
     * cached lookup.
     */
    private void init(EVEModule eveModule) {
        IEUtil.init(eveModule);
    }
}
