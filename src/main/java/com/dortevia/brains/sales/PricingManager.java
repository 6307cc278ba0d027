package com.dortevia.brains.sales;

import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.dortevia.fbo.PricingRule;
import com.dortevia.sdk.constants.CustomerInclTypeConst;
import com.dortevia.sdk.constants.PABaseAmountTypeConst;
import com.dortevia.sdk.constants.PATypeConst;
import com.dortevia.sdk.constants.SystemPropertyConst;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Manages all of the different pricing activity for one product and customer.
 * 
 * Tier 2 pricing rules give the list price, starting from the product price.
 * Tier 3 pricing rules start from that list price and give the selling price.
 * Within a tier, customer specific rules are tried first, then customer group rules,
 * then fixed price rules, then all remaining rules.
 */
public class PricingManager implements Serializable {
    /** Selects the tier 2 pricing rules (list price)
      */
    public static final boolean TIER_2_FLAG = true;
    /** Selects the tier 3 pricing rules (selling price)
      */
    public static final boolean TIER_3_FLAG = false;

    private int productID;

    private int customerID;

    //Tier 2 = rules giving the list price
    private List<PricingRule> tier2PricingRules;

    //Tier 3 = rules giving the selling price from the list price
    private List<PricingRule> tier3PricingRules;

    /**
     * This records the rule that last won a comparison and is never reset between calls, so read
     * it right after a pricing call.
     */
    private int curPricingRuleID;

    private Money productPrice;
    private Money defaultVendorsCost;
    private Money avgCost;
    private Money lastCost;
    private Money stdCost;
    private Money customerLastPrice;
    private Money adjustAmount = Money.moneyZero;

    /**
     * These are only the starting values. The constructor replaces them from the system properties
     * straight away.
     */
    private boolean tierThreeUseHighestPrice = true;
    private boolean tierTwoUseHighestPrice = false;

    private boolean allowPriceToBeLowerThan = true;
    private PABaseAmountTypeConst allowPriceToBeLowerThanTypeID = PABaseAmountTypeConst.AVERAGE_COST;

    public PricingManager(int productID, int customerID, Money avgCost, Money lastCost, Money productPrice, Money stdCost, 
                          Money defaultVendorsCost, Money customerLastPrice, List<PricingRule> tier2PricingRules, List<PricingRule> tier3PricingRules) {
        setProductID(productID);
        setCustomerID( customerID);
        setAvgCost(avgCost);
        setLastCost(lastCost);
        setProductPrice(productPrice);
        setStdCost(stdCost);
        setDefaultVendorsCost(defaultVendorsCost);
        setCustomerLastPrice( customerLastPrice);

        commonInit( tier2PricingRules, tier3PricingRules);
    }
    
    /**
     * Sets the rule lists and reads the pricing settings from the system properties
     * @param tier2PricingRules
     * @param tier3PricingRules
     */
    private void commonInit( List<PricingRule> tier2PricingRules, List<PricingRule> tier3PricingRules) {
        // The lists are kept by reference, not copied, so later changes to them show up in pricing
        // and in the getters.
        this.tier2PricingRules = tier2PricingRules;
        this.tier3PricingRules = tier3PricingRules;
        // These system properties override the field defaults each time an instance is built. A
        // setter called after construction changes only that instance.
        tierTwoUseHighestPrice = SystemPropertyConst.PRICING_RULE_TIER_TWO_IS_HIGH.getBoolean();
        tierThreeUseHighestPrice = SystemPropertyConst.PRICING_RULE_TIER_THREE_IS_HIGH.getBoolean();
        allowPriceToBeLowerThan = SystemPropertyConst.PRICING_RULE_ALLOW_PRICES_TO_BE_LOWER.getBoolean();
        allowPriceToBeLowerThanTypeID = PABaseAmountTypeConst.getConst( SystemPropertyConst.PRICING_RULE_ALLOW_PRICES_TO_BE_LOWER_TYPE.getInteger());
    }
    
    /**
     * Get valid pricing rules, 
     * @param pricingRules
     * @param customerID
     * @param qtyToBuy
     * @param date
     * @return
     */
    private List<PricingRule> getValidPricingRules(List<PricingRule> pricingRules, int customerID, Quantity qtyToBuy, Date date) {
        List<PricingRule> tierRules = new ArrayList<PricingRule>();
        for (PricingRule pricingRule : pricingRules) {
            //keep the rules valid for this product, customer, qty and date
            if(pricingRule.isValid(productID, customerID, qtyToBuy, date)) {
                tierRules.add(pricingRule);
            }
        }
        return tierRules;
    }
    
    /**
     * List - should only contain valid rules before passed to this method.
     * The first rule group that yields a price wins; returns the list price if there are no rules.
     * @param pricingRules
     * @param qtyToBuy
     * @param listPrice
     * @return
     */
    private Money getTierNPrice(List<PricingRule> pricingRules, Quantity qtyToBuy, Date date, Money listPrice, boolean highestPriceWins) {
        // The groups are tried in a fixed order and the first non-null result wins, so a customer
        // specific rule beats a cheaper group or fixed price rule. For example, with a customer
        // rule giving 12 and a fixed price rule giving 9, the result is 12 even when the lowest
        // price wins.
        Money price = listPrice;

        // An empty list keeps the starting price. For tier 3, an empty list keeps the tier 2 list
        // price.
        if (pricingRules.size() == 0) return price;

        // Rule #1 - Customer specific pricing (any rule)
        price = getCustomerSpecificPrice(pricingRules, qtyToBuy, date, listPrice, highestPriceWins);
        if (price != null) {return price;}

        // Rule #2 - Customer group pricing (any rule)
        price = getCustomerGroupPrice(pricingRules, qtyToBuy, date, listPrice, highestPriceWins);
        if (price != null) {return price;}

        // Rule #3 - Is a Fixed Price stated
        price = getFixedPrice(pricingRules, qtyToBuy, date, listPrice, highestPriceWins);
        if (price != null) {return price;}
        
        // Rule #4 - any remaining PR's
        price = getPriceForOthers(pricingRules, qtyToBuy, date, listPrice, highestPriceWins);
        return price;
    }

    
    /**
     * Price from the customer specific rules, or null if none of them applies
     * @param pricingRules
     * @param qtyToBuy
     * @param date
     * @param listPrice
     * @return
     */
    private Money getCustomerSpecificPrice(List<PricingRule> pricingRules, Quantity qtyToBuy, Date date, Money listPrice, boolean highestPriceWins) {
        Money price = listPrice;
        boolean foundOne = false;

        for (PricingRule pricingRule : pricingRules) {
            // Each group starts from the first rule that matches, not from the list price. With
            // rules giving 8 and 11 and the highest price winning, the result is 11, and it stays
            // 11 even if the list price is 15.
            if (pricingRule.getCustomerInclType() != CustomerInclTypeConst.CUSTOMER) 
                continue;
            
            Money calcdPrice = pricingRule.getCalculatedPrice(productID, qtyToBuy, date, avgCost, defaultVendorsCost, lastCost, productPrice, stdCost, listPrice, customerLastPrice);
            if(foundOne) {
                // In this group the first rule found sets curPricingRuleID, and a later rule sets
                // it only when it beats the price so far.
                price = applyRule4( calcdPrice, price, pricingRule, highestPriceWins);
            } else {
                foundOne = true;
                price = calcdPrice;
                curPricingRuleID = pricingRule.getId();
            }                
        }
        
        return foundOne ? price : null;
    }
    
    /**
     * Keeps the higher or lower of the two prices and remembers the rule that gave it
     */
    private Money applyRule4(Money calcdPrice, Money price, PricingRule pricingRule, boolean highestPriceWins) {
        // A null running price means no rule has been applied yet, so the calculated price is
        // taken as is and curPricingRuleID is left unchanged.
        if (price == null)
            price = calcdPrice;
        else {
            if(highestPriceWins) {
                // Ties keep the earlier price and rule, because only a strictly higher or strictly
                // lower price replaces it.
                if (calcdPrice.greaterThan( price )) {
                    price = calcdPrice;
                    curPricingRuleID = pricingRule.getId();
                }
            } 
            else {
                if (calcdPrice.lessThan( price )) {
                    price = calcdPrice;
                    curPricingRuleID = pricingRule.getId();
                }        
            }
        }        
        return price;
    }
    
    /**
     * Price from the customer group rules, or null if none of them applies
     * @param pricingRules
     * @param qtyToBuy
     * @param date
     * @param listPrice
     * @return
     */
    private Money getCustomerGroupPrice(List<PricingRule> pricingRules, Quantity qtyToBuy, Date date, Money listPrice, boolean highestPriceWins) {
        Money price = listPrice;
        boolean foundOne = false;
        
        for (PricingRule pricingRule : pricingRules) {
            if (pricingRule.getCustomerInclType() != CustomerInclTypeConst.CUSTOMER_GROUP) continue;
            
            Money calcdPrice = pricingRule.getCalculatedPrice(productID, qtyToBuy, date, avgCost, defaultVendorsCost, lastCost, productPrice, stdCost, listPrice, customerLastPrice);
            if(foundOne) {
                price = applyRule4( calcdPrice, price, pricingRule, highestPriceWins);
            }
            else {
                foundOne = true;
                price = calcdPrice;
                curPricingRuleID = pricingRule.getId();
            }                
        }                
        
        return foundOne ? price : null;
    }

    /**
     * Price from the applying fixed price rules, or null if none of them applies
     * @param pricingRules
     * @param qtyToBuy
     * @param date
     * @param listPrice
     * @return
     */
    private Money getFixedPrice(List<PricingRule> pricingRules, Quantity qtyToBuy, Date date, Money listPrice, boolean highestPriceWins) {
        Money price = listPrice;
        boolean foundOne = false;
        
        for (PricingRule pricingRule : pricingRules) {
            // Fixed price rules are chosen by adjustment type, not by customer inclusion type, so
            // a customer or group fixed price rule is already used by an earlier group before this
            // one is reached.
            if (pricingRule.isPaApplies() 
                       && pricingRule.getPaTypeID() == PATypeConst.FIXEDPRICE
                           ) {
                Money calcdPrice = pricingRule.getCalculatedPrice(productID, qtyToBuy, date, avgCost, defaultVendorsCost, lastCost, productPrice, stdCost, listPrice, customerLastPrice);
                if(foundOne) {
                    price = applyRule4( calcdPrice, price, pricingRule, highestPriceWins);
                } else {
                    foundOne = true;
                    price = calcdPrice;
                    curPricingRuleID = pricingRule.getId();
                }                
            }
        }                
        
        return foundOne ? price : null;
    }

    /**
     * Get price for everybody else
     * @param pricingRules
     * @param qtyToBuy
     * @param date
     * @param listPrice
     * @return
     */
    private Money getPriceForOthers(List<PricingRule> pricingRules, Quantity qtyToBuy, Date date, Money listPrice, boolean highestPriceWins) {
        // Unlike the other groups, this one starts from the list price and compares every valid
        // rule against it. The list price is returned if no rule beats it, so this group never
        // yields null.
        Money price = listPrice;
        for (PricingRule pricingRule : pricingRules) {
            Money calcdPrice = pricingRule.getCalculatedPrice(productID, qtyToBuy, date, avgCost, defaultVendorsCost, lastCost, productPrice, stdCost, listPrice, customerLastPrice);
            price = applyRule4( calcdPrice, price, pricingRule, highestPriceWins);
        }                
        
        return price;
    }

    /** Process PRs based on the tier used and return price
     */
    private Money getPriceFromTier(boolean tier2Flag, int customerID, Quantity qty, Date date) {
        //make sure not null
        if (date == null) {
            // A missing date means rules are checked and calculated as of now. The same date is
            // then passed on to the tier 2 call.
            date = new Date();
        }

        //get the list/starting price
        final Money listPrice = tier2Flag ? getProductPrice() : getPriceFromTier(TIER_2_FLAG, customerID, qty, date);

        // get the pricing rules of the tier we want to work on
        final List<PricingRule> tierRules = tier2Flag ? tier2PricingRules : tier3PricingRules;
                 
        List<PricingRule> validTierRules = getValidPricingRules(tierRules, customerID, qty, date);
                 
        Money price = getTierNPrice( validTierRules, qty, date, listPrice, getUseHighestPriceFlag( tier2Flag));

        // the lower limit only applies to tier 3 prices
        if (!tier2Flag) {
            // Tier 2 prices are not floored. The floor for tier 3 is applied before adjustAmount
            // is added in getPrice, so a negative adjustment can still take the final price below
            // the floor.
            price = handleAllowPriceToBeLowerThan( price, listPrice);
        }

        return price;
    }

    /**
     * true means the highest price wins, false means the lowest price wins.
     */
    private boolean getUseHighestPriceFlag(boolean tier2Flag) {
        return tier2Flag ? isTierTwoUseHighestPrice() : isTierThreeUseHighestPrice();
    }
    
    /**
     * Gets the price (List or Base Price) for this product for the specified quantity,
     * which may be different than the "full price" if there's quantity break pricing that
     * applies to this product.
     * @param qty The Quantity you're buying
     * @param date The Date the price adjustment, if any, must be valid on (may be different than today)
     * @return A Money
     */
    public Money getListPrice(Quantity qty, Date date) {
        return getPriceFromTier(TIER_2_FLAG, customerID, qty, date);
    }

    /**
     * Get price for this Qty. at Tier 3 Check for customer and fixed price rules,
     * then add the adjust amount
     */
    public Money getPrice(Quantity qty, Date date) {
        Money price = getPriceFromTier(TIER_3_FLAG, customerID, qty, date);

        //Ajust price up or down if set
        price = price.add(adjustAmount);
        return price;
    }

    /**
     * Gets the price for this product with a given pricing rule.
     * @param pricingRule The Pricing Rule
     * @param listPrice The list price the rule works from
     * @param qty The Quantity you're buying
     * @param date The Date the price adjustment, if any, must be valid on (may be different than today)
     */
    public Money getPrice(PricingRule pricingRule, Money listPrice, Quantity qty, Date date) {
        Money price = pricingRule.getCalculatedPrice(productID, qty, date, avgCost, defaultVendorsCost, lastCost, productPrice, stdCost, listPrice, customerLastPrice);
        // The same floor applies here as for the tier 3 price, using the list price the caller
        // passed in.
        price = handleAllowPriceToBeLowerThan( price, listPrice);
        return price;
    }
    

    /**
     * enforces the property to allow the price to be lower than the specified BaseAmount.
     * This should occur on all external facing getPrice methods (not getListPrice and getCustomerLastPrice
     * because they are *not* calculated prices)
     * @param price
     * @param listPrice
     * @return
     */
    public Money handleAllowPriceToBeLowerThan( Money price, Money listPrice) {
        // When lower prices are allowed, the price is returned untouched whatever the base amount
        // type is.
        if (!allowPriceToBeLowerThan ) {
            Money testAmount = null;
            // The floor is taken from the configured base amount. For example, with average cost 7
            // and a calculated price of 5, the price returned is 7. A null base amount skips the
            // floor, and a prices above it is kept as is.
            switch( allowPriceToBeLowerThanTypeID) {
            case AVERAGE_COST : testAmount = avgCost; break;
            case DEFAULT_VENDORS_COST: testAmount = defaultVendorsCost; break;
            case LAST_COST : testAmount = lastCost; break;
            case LIST_PRICE : testAmount = listPrice; break;
            case PRODUCT_PRICE : testAmount = productPrice; break;
            case STANDARD_COST : testAmount = stdCost; break;
            default:
                // An unknown base amount type only throws when lower prices are disallowed,
                // because the switch is skipped otherwise.
                throw new IllegalArgumentException( "Unknown PABaseAmountType: "+allowPriceToBeLowerThanTypeID );
            }
            
            if(testAmount!=null) {
                if (price.lessThan(testAmount)) {
                    price = testAmount;
                }
            }
        }            
        return price;
    }
    /**
     * Get price for this Qty and return price
     *
     */
    public Money getPrice(int pricingRuleID, Quantity qty, Date date) {
        // The rule is looked up but not checked for validity here. An unknown ID throws from
        // getPricingRule.
        PricingRule pricingRule = getPricingRule(pricingRuleID);

        // to get basePrice first set the price using the existing rules
        Money listPrice = getListPrice(qty, date);
        Money price = pricingRule.getCalculatedPrice(getProductID(), qty, date, avgCost, defaultVendorsCost, lastCost, productPrice, stdCost, listPrice, customerLastPrice);

        price = handleAllowPriceToBeLowerThan( price, listPrice);
        return price;
    }

    /**
     * Is the PR valid for this product, customer, qty and date?
     * @param pricingRuleID
     * @return
     */
    public boolean isValid(int pricingRuleID, Quantity qty, Date date) {
        PricingRule pricingRule = getPricingRule(pricingRuleID);
        return pricingRule.isValid(getProductID(), customerID, qty, date);
    }

    /**
     * Finds the PR with this ID in the tier 3 or tier 2 list
     * @param pricingRuleID
     * @return
     */
    public PricingRule getPricingRule(int pricingRuleID) {
        // Tier 3 is searched first, so if both tiers hold a rule with the same ID, the tier 3 rule
        // is returned.
        for (PricingRule pricingRule : tier3PricingRules) {
            if (pricingRule.getId() == pricingRuleID) {
                return pricingRule;
            }
        }
        //Tier3 list does not have good pr, check tier2 list
        for (PricingRule pricingRule : tier2PricingRules) {
            if (pricingRule.getId() == pricingRuleID) {
                return pricingRule;
            }
        }
        // A missing ID throws rather than returning null, so callers never get a null rule from
        // here.
        throw new IllegalArgumentException("Invalid pricingRuleID: "+pricingRuleID);
    }

    /**
     * Amount added to the tier 3 price
     * @return Returns the adjustAmount.
     */
    public Money getAdjustAmount() {
        return adjustAmount;
    }

    /**
     * Amount added to the tier 3 price
     * @param adjustAmount The adjustAmount to set.
     */
    public void setAdjustAmount(Money adjustAmount) {
        this.adjustAmount = adjustAmount;
    }

    /**
     * Get all the pricing rules in this tier
     * @return Returns the pricingRules.
     */
    public List<PricingRule> getTier2PricingRules() {
        return tier2PricingRules;
    }

    /**
     * @return Returns the pricingRules.
     */
    public List<PricingRule> getTier3PricingRules() {
        return tier3PricingRules;
    }

    /**
     * Set all the pricing rules
     */
    public void setTier2PricingRules(List<PricingRule> pricingRules) {
        this.tier2PricingRules = pricingRules;
    }

    /**
     * Set all the pricing rules
     */
    public void setTier3PricingRules(List<PricingRule> pricingRules) {
        this.tier3PricingRules = pricingRules;
    }

    /**
     * @return Returns the tierTwoUseHighestPrice.
     */
    public boolean isTierTwoUseHighestPrice() {
        return tierTwoUseHighestPrice;
    }

    /**
     * @param tierTwoUseHighestPrice The tierTwoUseHighestPrice to set.
     */
    public void setTierTwoUseHighestPrice(boolean tierTwoUseHighestPrice) {
        this.tierTwoUseHighestPrice = tierTwoUseHighestPrice;
    }

    /**
     * @return Returns the tierThreeUseHighestPrice.
     */
    public boolean isTierThreeUseHighestPrice() {
        return tierThreeUseHighestPrice;
    }

    /**
     * @param tierThreeUseHighestPrice The tierThreeUseHighestPrice to set.
     */
    public void setTierThreeUseHighestPrice(boolean tierThreeUseHighestPrice) {
        this.tierThreeUseHighestPrice = tierThreeUseHighestPrice;
    }

    /**
     * @return Returns the productPrice.
     */
    public Money getProductPrice() {
        return productPrice;
    }
    /**
     * @param productPrice The productPrice to set.
     */
    public void setProductPrice(Money productPrice) {
        this.productPrice = productPrice;
    }

    /**
     * @return Returns the defaultVendorsCost.
     */
    public Money getDefaultVendorsCost() {
        return defaultVendorsCost;
    }

    /**
     * @param defaultVendorsCost The defaultVendorsCost to set.
     */
    public void setDefaultVendorsCost(Money defaultVendorsCost) {
        this.defaultVendorsCost = defaultVendorsCost;
    }

    /**
     * @return Returns the avgCost.
     */
    public Money getAvgCost() {
        return avgCost;
    }

    /**
     * @param avgCost The avgCost to set.
     */
    public void setAvgCost(Money avgCost) {
        this.avgCost = avgCost;
    }

    /**
     * @return Returns the lastCost.
     */
    public Money getLastCost() {
        return lastCost;
    }

    /**
     * @param lastCost The lastCost to set.
     */
    public void setLastCost(Money lastCost) {
        this.lastCost = lastCost;
    }

    /**
     * @return Returns the customerLastPrice.
     */
    public Money getCustomerLastPrice() {
        return customerLastPrice;
    }

    /**
     * @param customerLastPrice The customerLastPrice to set.
     */
    public void setCustomerLastPrice(Money customerLastPrice) {
        this.customerLastPrice = customerLastPrice;
    }

    /**
     * @return Returns the stdCost.
     */
    public Money getStdCost() {
        return stdCost;
    }

    /**
     * @param stdCost The stdCost to set.
     */
    public void setStdCost(Money stdCost) {
        this.stdCost = stdCost;
    }

    /**
     * @return Returns the allowPriceToBeLowerThan.
     */
    public boolean isAllowPriceToBeLowerThan() {
        return allowPriceToBeLowerThan;
    }

    /**
     * @param allowPriceToBeLowerThan The allowPriceToBeLowerThan to set.
     */
    public void setAllowPriceToBeLowerThan(boolean allowPriceToBeLowerThan) {
        this.allowPriceToBeLowerThan = allowPriceToBeLowerThan;
    }

    /**
     * @return Returns the allowPriceToBeLowerThanTypeID.
     */
    public PABaseAmountTypeConst getAllowPriceToBeLowerThanTypeID() {
        return allowPriceToBeLowerThanTypeID;
    }

    /**
     * @param allowPriceToBeLowerThanTypeID The allowPriceToBeLowerThanTypeID to set.
     */
    public void setAllowPriceToBeLowerThanTypeID(PABaseAmountTypeConst allowPriceToBeLowerThanTypeID) {
        this.allowPriceToBeLowerThanTypeID = allowPriceToBeLowerThanTypeID;
    }

    /**
     * @return Returns the productID.
     */
    public int getProductID() {
        return productID;
    }

    /**
     * @param productID The productID to set.
     */
    public void setProductID(int productID) {
        this.productID = productID;
    }

    /**
     * @return Returns the curPricingRuleID.
     */
    public int getCurPricingRuleID() {
        return curPricingRuleID;
    }
    
    /**
     * @return find exact matching rule or null
     */
    public PricingRule findMatchingRule(Money matchPrice, Quantity qty, Date date) {
        PricingRule pr = null;
        // The comparison is on absolute values, so a rule giving -10 matches a request for 10.
        matchPrice = matchPrice.abs();
        
        for (PricingRule pricingRule : tier3PricingRules) {
            // Every tier 3 rule is calculated against the product price in place of a tier 2 list
            // price, and validity is only checked after a match is found.
            Money calcdPrice = pricingRule.getCalculatedPrice(getProductID(), qty, date, avgCost, defaultVendorsCost, lastCost, productPrice, stdCost, productPrice, customerLastPrice);
            calcdPrice = calcdPrice.abs();
            if (calcdPrice.equals(matchPrice)) {
                pr = pricingRule;
                
                // a valid matching rule ends the search; otherwise the last match is kept
                if (pricingRule.isValid(getProductID(),customerID,qty,date)) {
                    // A valid matching rule ends the search. If no matching rule is valid, the
                    // last invalid match is returned, and null is returned only when nothing
                    // matches.
                    break;
                }
            }
        }
        
        return pr;
    }
    
    /**
     *
     * @return customerID
     */
    public int getCustomerID() {
        return this.customerID;
    }

    /**
     *
     * @param customerID customerID.
     */
    public void setCustomerID(int customerID) {
        this.customerID = customerID;
    }
    
} //end of class PricingManager
