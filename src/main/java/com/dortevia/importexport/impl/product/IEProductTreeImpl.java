/*
 * Imports and exports which product tree nodes each product is attached to, as CSV rows of a
 * product number and a colon-delimited node path. On import, a row's path is walked down from the
 * node with id 1, one name per level. A product-to-tree link is saved only when that node exists
 * and the link does not. On export, every tree node is cached in the nodes map, and each stored
 * link becomes a row whose path is rebuilt by climbing parent ids. After the rows are imported,
 * the product tree refresh trigger runs once.
 */
package com.dortevia.importexport.impl.product;

import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.modules.logic.inventory.LogicProduct;
import com.peldatec.util.StringRowData;
import com.dortevia.fbdata.custom.CustomFieldFpo;
import com.dortevia.fbdata.product.ProductFpo;
import com.dortevia.fbdata.product.ProductToTreeFpo;
import com.dortevia.fbdata.product.ProductTreeFpo;
import com.dortevia.importexport.FishbowlExport;
import com.dortevia.importexport.FishbowlImport;
import com.dortevia.importexport.impl.IEBaseImpl;
import com.dortevia.util.annotation.transactional.FbNewTransactional;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

@FishbowlImport(name = "ImportProductTree")
@FishbowlExport(name = "ExportProductTree")
public class IEProductTreeImpl extends IEBaseImpl {
    public static final String COL_PRODUCT_NUMBER = "ProductNumber";
    public static final String COL_PATH = "Path";
    /**
     * Column order shared by the import template and the export header; cells are read and written
     * by these names.
     */
    public static String[] defaultHeader = { COL_PRODUCT_NUMBER, COL_PATH };

    private static final String defaultFilename =  "ProductTree.csv";
    private static final String exportDescription = "Export Product Tree information.";
    private static final String importDescription = "Import Product Tree information.";
    private static final String instructionFile = "/importexport/product/importProductTree.html";
    /**
     * Separator between node names in a path; String.split treats it as a regular expression.
     */
    public static String pathDelimiter = ":";
    /**
     * Id-to-node cache filled by doExport and read by getPath, so getPath only works after
     * doExport has filled it.
     */
    private HashMap<Integer,ProductTreeFpo> nodes;

    @Autowired
    private LogicProduct        logicProduct;
    @Autowired
    private IEProductTreeImpl   self;

    public IEProductTreeImpl() {
        super(defaultFilename, exportDescription, importDescription, instructionFile);
    }

    @Override
    public boolean doImport(Object data, Map args, Integer[] locationGroupIds,
                                                        boolean commitEachLine) throws FBException {

        // The base class parses rows and calls importRow on self for each one; refreshTreeTrigger
        // runs after the base import returns, whatever its success flag.
        boolean success = super.doImport(data, args, COL_PRODUCT_NUMBER, defaultHeader, self,null, commitEachLine);
        logicProduct.refreshTreeTrigger();
        return success;
    }

    @FbNewTransactional
    @Override
    public void importRow(StringRowData row, Map args, List<CustomFieldFpo> customFieldFpoList) throws FBException {
            String productNum = row.get(COL_PRODUCT_NUMBER);
            String path = row.get(COL_PATH);
            // Checks run in order (product number, product lookup, then path), so a row missing
            // both reports only the product number.
            if (productNum.isEmpty()) {
                throw new FBException("No product number.");
            }
            ProductFpo product = getProductRepository().findByNumber(productNum);
            if (product == null) {
                throw new FBException("Invalid product number.");
            }
            if (path.isEmpty()) {
                throw new FBException("No path specified.");
            }
            // The path is walked twice, once to test it and once to fetch the node; an unknown
            // path fails the row and no nodes are created.
            boolean exists = doesNodeExist(path);
            if (exists) {
                ProductTreeFpo pTree = findByPath(path);
                // An existing link is left alone, so importing the same row twice still leaves one
                // link.
                boolean productTreeExists = doesProductTreeExist(product, pTree);
                if (!productTreeExists) {
                    ProductToTreeFpo pToTree = new ProductToTreeFpo();
                    pToTree.setProductId(product.getId());
                    pToTree.setProductTreeId(pTree.getId());
                    getProductToTreeRepository().save(pToTree);

                }
            } else {
                throw new FBException("Invalid path.");
            }
    }


    /**
     * Descends one level per path segment through a name-and-parent lookup and returns null as
     * soon as a level is missing; segments named "Product" are skipped without moving. Example:
     * "Product:Tools:Drills" finds "Tools" under node 1, then "Drills" under that node.
     */
    private ProductTreeFpo findByPath(String path) throws FBException {
        if (path.isEmpty()) {
            throw new FBException("Path not specified.");
        }
        ProductTreeFpo pTree = getProductTreeRepository().findById(1);
        if (path.equals(pathDelimiter)) {
            return pTree;
        }
        String[] pathArray = path.split(pathDelimiter);
        for (String name : pathArray) {
            if ("Product".equals(name)) {
                continue;
            }
            if (pTree == null) {
                return null;
            }
            ProductTreeFpo node = getProductTreeRepository().findByNameAndParentId(name, pTree.getId());
            if (node == null) {
                return null;
            }
            pTree = node;

        }
        return pTree;
    }

    /**
     * Walks the path exactly as findByPath does but reports only whether the walk reaches a node.
     */
    private boolean doesNodeExist(String path) throws FBException {
        if (path.isEmpty()) {
            throw new FBException("Path not specified.");
        }
        ProductTreeFpo pTree = getProductTreeRepository().findById(1);
        if (path.equals(pathDelimiter)) {
            return true;
        }
        String[] pathArray = path.split(pathDelimiter);
        for (String name : pathArray) {
            if ("Product".equals(name)) {
                continue;
            }
            if (pTree == null) {
                return false;
            }
            ProductTreeFpo node = getProductTreeRepository().findByNameAndParentId(name, pTree.getId());
            if (node == null) {
                return false;
            }
            pTree = node;

        }
        return pTree != null;
    }

    private boolean doesProductTreeExist(ProductFpo product, ProductTreeFpo pTree) {
        // A non-null link for this product id and node id means the pair is already linked.
        ProductToTreeFpo productTree = getProductToTreeRepository().findByProductIdAndParentId(product.getId(), pTree.getId());
        return productTree != null;
    }


    @Override
    public List<StringRowData> doExport(Map args, Integer[] locationGroupIds) {
        StringRowData header = new StringRowData(defaultHeader);
        List<StringRowData> exportedData = new ArrayList<StringRowData>();
        exportedData.add(header);
        // Rebuilt on every export so paths reflect the current tree, and ancestors are then looked
        // up by id without further queries.
        nodes = new HashMap<Integer,ProductTreeFpo>();
        List<ProductTreeFpo> treeNodes = getProductTreeRepository().findAll();
        for (ProductTreeFpo node:treeNodes) {
            nodes.put(node.getId(),node);
        }
        List<ProductToTreeFpo> productToTrees = getProductToTreeRepository().findAll();
        for (ProductToTreeFpo pTree:productToTrees) {
            ProductFpo product = getProductRepository().findById(pTree.getProductId());
            // Links whose product cannot be loaded are skipped, so no row is written without a
            // number.
            if (product == null) {
                continue;
            }
            ProductTreeFpo node = nodes.get(pTree.getProductTreeId());
            String name = product.getNum();
            String path = getPath(node.getId());
            StringRowData row = new StringRowData(header.size());
            row.setColumnNames(header);
            row.set(COL_PRODUCT_NUMBER, name);
            row.set(COL_PATH, path);
            exportedData.add(row);
        }
        return exportedData;
    }

    /**
     * Prepends each ancestor's name with a leading delimiter until it reaches a node with parent
     * id 0, then drops the first delimiter. Example: Drills under Tools under a top node named
     * Product gives ":Drills", then ":Tools:Drills", then ":Product:Tools:Drills", and finally
     * "Product:Tools:Drills". Every ancestor id must be present in nodes.
     */
    private String getPath(Integer id) {
        boolean done = false;
        ProductTreeFpo pTree = nodes.get(id);
        String path = pathDelimiter + pTree.getName();
        while (!done) {
            if (pTree.getParentId() == 0) {
                done = true;
                continue;
            }
            pTree = nodes.get(pTree.getParentId());
            path = pathDelimiter + pTree.getName() + path;
        }
        path = path.substring(1);
        if (path.equals(pathDelimiter)) {
            path = "";
        }
        return path;
    }


    @Override
    public List<StringRowData> getDefaultHeader(boolean isImport) {
        List<StringRowData> headerList = new ArrayList<StringRowData>();
        headerList.add(new StringRowData(defaultHeader));
        return headerList;
    }
}
