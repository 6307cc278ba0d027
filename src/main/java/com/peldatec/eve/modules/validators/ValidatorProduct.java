package com.peldatec.eve.modules.validators;

import com.peldatec.common.AccessRights;
import com.peldatec.common.exceptions.FBRestException;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.logic.extra.LogicMemo;
import com.peldatec.eve.modules.logic.inventory.LogicProduct;
import com.dortevia.fbdata.general.MemoFpo;
import com.dortevia.fbdata.product.ProductFpo;
import com.dortevia.sdk.constants.RecordTypeConst;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

/**
 * Validates access to products and to the memos attached to them.
 */
@Service
public class ValidatorProduct extends ImplController {

    private final LogicProduct logicProduct;
    private final LogicMemo logicMemo;

    @Autowired
    public ValidatorProduct(LogicProduct logicProduct, LogicMemo logicMemo) {
        this.logicProduct = logicProduct;
        this.logicMemo = logicMemo;
    }

    public LogicProduct getLogicProduct() {
        return logicProduct;
    }

    public ProductFpo validateProductAccess(int id, AccessRights accessRight) throws FBRestException {
        // Validate access rights
        validateAccess(accessRight);

        // Retrieve the product
        ProductFpo productFpo = getLogicProduct().getProductFpo(id);

        // Handle the case where the product is not found
        if (productFpo == null) {
            throw new FBRestException(HttpStatus.NOT_FOUND, "Could not find the product.", "Product ID: " + id);
        }

        return productFpo;
    }
    
    /**
     * Product access is checked first, so an unknown product or a missing right fails before the
     * memo is loaded.
     */
    public MemoFpo validateMemo(int productId, int memoId, AccessRights accessRight) throws FBRestException {
        // Validate product access first
        validateProductAccess(productId, accessRight);

        // Retrieve the memo
        MemoFpo memoFpo = logicMemo.getMemo(memoId);

        // Handle the case where the memo is not found
        if (memoFpo == null) {
            throw new FBRestException(HttpStatus.NOT_FOUND, "Memo not found.", "Memo ID: " + memoId);
        }

        // Validate that the memo belongs to the product and is of type PRODUCT
        if (memoFpo.getRecordId() == productId && memoFpo.getTableId() == RecordTypeConst.PRODUCT.getId()) {
            return memoFpo;
        } else {
            throw new FBRestException("The memo does not belong to the product.");
        }
    }
}
