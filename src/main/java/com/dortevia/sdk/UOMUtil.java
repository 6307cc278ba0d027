/*
 * Static helpers over the cached unit-of-measure lists (CacheListType.UOM and UOM_CONVERSION):
 * finding units by id, code or name, finding stored conversions, converting quantities and money,
 * and enforcing whole amounts for integral units. getUom(int, true) builds a UOM object with its
 * conversion list from getUomConversions. The UOM-based methods (convertQtyTo, convertQtyFrom,
 * testQuantityWithUOM, getQuantityRoundUpForIntegralConversions) read only that list. A UOM with
 * no matching conversion in its list converts to Quantity.ZERO rather than failing.
 */
package com.dortevia.sdk;

import com.peldatec.common.CacheListType;
import com.peldatec.util.FbiMessage;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.dortevia.fbdata.misc.UomConversionFpo;
import com.dortevia.fbdata.misc.UomFpo;
import com.dortevia.fbo.UOM;
import com.dortevia.fbo.UOMConversion;
import com.dortevia.fbo.UOMQuantity;
import com.dortevia.fbo.impl.UOMConversionImpl;
import com.dortevia.fbo.impl.UOMImpl;
import com.dortevia.sdk.constants.UOMConst;
import com.dortevia.sdk.constants.UOMTypeConst;
import com.dortevia.util.FbiException;

import java.util.ArrayList;
import java.util.List;

public class UOMUtil {

  // ==========================================================================
  // Public Constants
  // ==========================================================================
  public static final String ERR_MUST_NOT_BE_FRACTIONAL =
      "The UOM of this part does not allow for fractional amounts.";

  // ==========================================================================
  // Private Constructor
  // ==========================================================================
  private UOMUtil() {
    super();
  }

  // ==========================================================================
  // Public Methods
  // ==========================================================================
  public static UomConversionFpo getUOMConversion(int fromUOMID, int toUOMID) {
    // Linear scan that returns the first stored conversion for the pair. Direction matters: a
    // record from A to B does not match a request from B to A.
    for (UomConversionFpo fbdUOMConversion :  CacheListType.UOM_CONVERSION.getList()) {
      if (fbdUOMConversion.getFromUomId() == fromUOMID && fbdUOMConversion.getToUomId() == toUOMID) {
        return fbdUOMConversion;
      }
    }
    // No conversion is stored in this direction for the pair.
    return null;
  }

  /**
   * Equal ids return the same quantity untouched. A missing conversion gives null or the
   * unconverted quantity, depending on the flag.
   */
  public static Quantity convertQty(Quantity qty, int fromUOMID, int toUOMID, boolean returnNullOnFailure) {
    if (fromUOMID == toUOMID) {
      return qty;
    } else {
      UomConversionFpo uomConversion = getUOMConversion(fromUOMID, toUOMID);
      if (uomConversion == null) {
        if (returnNullOnFailure) {
          return null;
        } else {
          return qty;
        }
      } else {
        return uomConversion.convertTo(qty);
      }
    }
  }

  /**
   * Passes false, so a missing conversion hands back the quantity still in the source unit.
   */
  public static Quantity convertQty(Quantity qty, int fromUomId, int toUomId) {
    return UOMUtil.convertQty(qty, fromUomId, toUomId, false);
  }
  
  /**
   * A null amount or equal ids return the amount as given. Money goes through convertFrom, where
   * convertQty uses convertTo.
   */
  public static Money convertMoney(Money amount, int fromUomId, int toUomId, boolean returnNullOnFailure) {
    if (fromUomId != toUomId && amount != null) {
      UomConversionFpo uomConversion = getUOMConversion(fromUomId, toUomId);
      if (uomConversion == null) {
        if (returnNullOnFailure) {
          return null;
        } else {
          return amount;
        }
      } else {
        return uomConversion.convertFrom(amount);
      }
    } else {
      return amount;
    }
  }

  public static Money convertMoney(Money amount, int fromUomId, int toUomId) {
    return UOMUtil.convertMoney(amount, fromUomId, toUomId, false);
  }

  /**
   * Reads the cached entry with no null check, unlike getUomName, which returns an empty string
   * for an id not in the cache.
   */
  public static String getUOMName(int uomID) {
    return CacheListType.UOM.getFbData(uomID).getName();
  }

  public static String getUOMCode(int uomID) {
    return CacheListType.UOM.getFbData(uomID).getCode();
  }

  /**
   * Matches the code ignoring case. An unknown code yields the id of the EACH unit, not an error.
   */
  public static int getUOMID(String uomCode) {
    UomFpo uom = CacheListType.UOM.getByPropertyIgnoreCase(uomCode, UomFpo::getCode);
    if (uom != null) {
      return uom.getId();
    } else {
      return UOMConst.EACH.getId();
    }
  }
  
  /**
   * Unlike the name and code getters, an id not in the cache raises IllegalArgumentException.
   */
  public static boolean isIntegral(int uomId) {
    UomFpo uomFpo = CacheListType.UOM.getFbData(uomId);
    if (uomFpo == null) {
      throw new IllegalArgumentException("Invalid UOM ID was specified.");
    }
    return uomFpo.isIntegral();
  }
  
  /**
   * An integral base unit needs a whole base quantity. Otherwise, each conversion to an integral
   * unit must give a whole quantity in that unit. The conversion list must already be filled, or
   * nothing is checked for a non-integral base.
   */
  public static void testQuantityWithUOM(UOMQuantity uomQuantity) throws FbiException {
    UOM baseUom = uomQuantity.getBaseUOM();
    if (baseUom.isIntegral()) {
      if (!uomQuantity.getQuantity(baseUom).isIntegral()) {
        throw new FbiException(FbiMessage.UOM_NOT_INTEGRAL, FbiMessage.UOM_NOT_INTEGRAL.getMessage());
      }
    } else {
      for (UOMConversion conversion : baseUom.getConversionList()) {
        if (conversion.getToIsIntegral()) {
          if (!uomQuantity.getQuantity(conversion.getToUOMID()).isIntegral()) {
            throw new FbiException(FbiMessage.UOM_NOT_INTEGRAL, FbiMessage.UOM_NOT_INTEGRAL.getMessage());
          }
        }
      }
    }
  }
  
  /**
   * Rounds up instead of throwing. Each fractional amount in an integral target unit is rounded up
   * and converted back to the base. Because newQty is reassigned per conversion, the last such
   * conversion decides the result. With factor 12 and multiply 1, a target amount of 2.5 becomes 3
   * and then 36 in the base.
   */
  public static Quantity getQuantityRoundUpForIntegralConversions(UOMQuantity uomQuantity) {
    UOM uom = uomQuantity.getBaseUOM();
    Quantity newQty = uomQuantity.getQuantity(uom);
    if (uom.isIntegral()) {
      if (!newQty.isIntegral()) {
        newQty = newQty.roundUp();
      }
    } else {
      for (UOMConversion conversion : uom.getConversionList()) {
        if (conversion.getToIsIntegral()) {
          Quantity qtyConv = uomQuantity.getQuantity(conversion.getToUOMID());
          if (!qtyConv.isIntegral()) {
            qtyConv = qtyConv.roundUp();
            newQty = UOMUtil.convertQtyFrom(uom, qtyConv, conversion.getToUOMID());
          }
        }
      }
    }
    return newQty;
  }
  
  /**
   * Returns an empty string for an unknown id, so it is suited for display.
   */
  public static String getUomName(int uomId) {
    UomFpo uomFpo = CacheListType.UOM.getFbData(uomId);
    if (uomFpo == null) {
      return "";
    } else {
      return uomFpo.getName();
    }
  }
  
  /**
   * Matches the name ignoring case. Returns null when no cached unit has that name.
   */
  public static UOM getUom(String name, boolean includeConversions) {
    
    UomFpo uom = CacheListType.UOM.getByPropertyIgnoreCase(name, UomFpo::getName);
    if (uom != null) {
      return UOMUtil.getUom(uom.getId(), includeConversions);
    }
    return null;  
  }

  /**
   * @return the unit whose code matches, ignoring case, or null when none does
   */
  public static UOM getUomByCode(String code, boolean includeConversions) {
    UomFpo uom = CacheListType.UOM.getByPropertyIgnoreCase(code, UomFpo::getCode);
    if (uom != null) {
      return UOMUtil.getUom(uom.getId(), includeConversions);
    }
    return null;
  }

  /**
   * Returns a new UOMImpl copied from the cache on each call, so changes to it do not reach the
   * cache. Returns null for an unknown id.
   */
  public static UOM getUom(int uomId, boolean includeConversions) {
    
    UomFpo cachedUom = CacheListType.UOM.getFbData(uomId);
    if (cachedUom == null) {
      return null;
    }
    UOM uom = new UOMImpl();
    uom.setCode(cachedUom.getCode());
    uom.setDescription(cachedUom.getDescription());
    uom.setIntegral(cachedUom.isIntegral());
    uom.setReadOnly(cachedUom.isReadOnly());
    uom.setName(cachedUom.getName());
    uom.setUomId(uomId);
    uom.setActive(cachedUom.isActiveFlag());

    uom.setType(UOMTypeConst.getUOMType(cachedUom.getUomType()));
    
    // Without this flag the conversion list is left unset, and the UOM-based conversions find no
    // match for other units.
    if (includeConversions) {
      List<UOMConversion> uomConversions = UOMUtil.getUomConversions(uomId);
      uom.setConversionList(uomConversions);
    }
    return uom;
  }

  /**
   * Builds a new UOMConversion for each cached conversion leaving uomId, in cache order. The
   * target unit's code, id and integral flag are copied from the UOM cache.
   */
  public static List<UOMConversion> getUomConversions(int uomId) {
    List<UOMConversion> uomConversions = new ArrayList<>();
    for (UomConversionFpo uomConversionFpo : CacheListType.UOM_CONVERSION.getList()) {
      // a uomId of -1 selects the conversions of every UOM
      if (uomConversionFpo.getFromUomId() == uomId || uomId == -1) {
        UomFpo uomTo = CacheListType.UOM.getFbData(uomConversionFpo.getToUomId());
        UOMConversion uomConversion = new UOMConversionImpl();
        uomConversion.setFactor(uomConversionFpo.getFactor());
        uomConversion.setMainUOMID(uomConversionFpo.getFromUomId());
        uomConversion.setMultiply(uomConversionFpo.getMultiply());
        uomConversion.setToIsIntegral(uomTo.isIntegral());
        uomConversion.setToUOMCode(uomTo.getCode());
        uomConversion.setToUOMID(uomTo.getId());
        uomConversions.add(uomConversion);
      }
    }
    return uomConversions;
  }

  /**
   * Converts along a conversion of this unit as qty × multiply ÷ factor; with multiply 12 and
   * factor 1, 2 becomes 24. Returns zero when the list has no conversion to the target.
   */
  public static Quantity convertQtyTo(UOM uom, Quantity qty, int toUomId) {
    if (uom.getUomId() == toUomId) {
      return qty;
    } else {
      for (UOMConversion uomConversion : uom.getConversionList()) {
        if (uomConversion.getToUOMID() == toUomId) {
          return qty.multiply(uomConversion.getMultiply().doubleValue())
              .divide(uomConversion.getFactor().doubleValue());
        }
      }
      return Quantity.ZERO;
    }
  }
  
  /**
   * Same arithmetic as the id version, but the target is matched by code, ignoring case, on both
   * the unit itself and the conversions.
   */
  public static Quantity convertQtyTo(UOM uom, Quantity qty, String toUomCode) {
    if (uom.getCode().equalsIgnoreCase(toUomCode)) {
      return qty;
    } else {
      for (UOMConversion uomConversion : uom.getConversionList()) {
        if (uomConversion.getToUOMCode().equalsIgnoreCase(toUomCode)) {
          return qty.multiply(uomConversion.getMultiply().doubleValue())
              .divide(uomConversion.getFactor().doubleValue());
        }
      }
      return Quantity.ZERO;
    }
  }
  
  /**
   * Inverse of convertQtyTo: turns a quantity in the conversion's target unit back into this unit
   * as qty × factor ÷ multiply. With multiply 12 and factor 1, 24 becomes 2.
   */
  public static Quantity convertQtyFrom(UOM uom, Quantity qty, int fromUomId) {
    if (uom.getUomId() == fromUomId) {
      return qty;
    } else {
      for (UOMConversion uomConversion : uom.getConversionList()) {
        if (uomConversion.getToUOMID() == fromUomId) {
          return qty.multiply(uomConversion.getFactor().doubleValue())
              .divide(uomConversion.getMultiply().doubleValue());
        }
      }
      return Quantity.ZERO;
    }
  }

  /**
   * Returns UOM that reflects the data contained in the FBD UOM
   *
   * @param uomFpo The source FBD UOM to base the new UOM off of.
   * @return A UOM that represents the fbdUOM w/no conversions info.
   */
  public static UOM getUom(UomFpo uomFpo) {
    // Null in gives null out. The result carries no conversion list, unlike getUom(int, true).
    if (uomFpo == null) {
      return null;
    } else {
      UOM uom = new UOMImpl();
      uom.setActive(uomFpo.isActiveFlag());
      uom.setCode(uomFpo.getCode());
      uom.setDescription(uomFpo.getDescription());
      uom.setUomId(uomFpo.getId());
      uom.setIntegral(uomFpo.isIntegral());
      uom.setName(uomFpo.getName());
      uom.setReadOnly(uomFpo.isReadOnly());
      uom.setType(UOMTypeConst.getUOMType(uomFpo.getUomType()));
      return uom;
    }
  }

  /**
   * An empty string stands in for an unknown id, as in getUomName.
   */
  public static String getUomCode(int uomId) {
    UomFpo uomFpo = CacheListType.UOM.getFbData(uomId);
    if (uomFpo == null) {
      return "";
    } else {
      return uomFpo.getCode();
    }
  }
}
