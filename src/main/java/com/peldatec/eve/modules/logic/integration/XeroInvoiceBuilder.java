package com.peldatec.eve.modules.logic.integration;

import com.peldatec.common.CacheListType;
import com.peldatec.common.util.UtilCurrency;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.logic.ObjectManager;
import com.peldatec.eve.modules.logic.accounts.LogicAddress;
import com.peldatec.fb.inventory.CostManager;
import com.peldatec.util.DateUtil;
import com.peldatec.util.FbiMessage;
import com.peldatec.util.Money;
import com.peldatec.util.Percent;
import com.peldatec.util.Quantity;
import com.peldatec.util.Util;
import com.dortevia.fbdata.TaxRateSearch;
import com.dortevia.fbdata.accounting.AsAccountFpo;
import com.dortevia.fbdata.accounting.PostPoFpo;
import com.dortevia.fbdata.accounting.PostPoItemFpo;
import com.dortevia.fbdata.accounting.PostSoFpo;
import com.dortevia.fbdata.accounting.PostSoItemFpo;
import com.dortevia.fbdata.accounting.QBClassSearch;
import com.dortevia.fbdata.accounts.CountryFpo;
import com.dortevia.fbdata.accounts.StateFpo;
import com.dortevia.fbdata.customer.CustomerFpo;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbdata.product.ProductFpo;
import com.dortevia.fbdata.purchasing.PurchaseOrderFpo;
import com.dortevia.fbdata.purchasing.PurchaseOrderItemFpo;
import com.dortevia.fbdata.receiving.ReceiptItemFpo;
import com.dortevia.fbdata.sales.AssocPriceTypeFpo;
import com.dortevia.fbdata.sales.DiscountFpo;
import com.dortevia.fbdata.sales.SalesOrderFpo;
import com.dortevia.fbdata.sales.SalesOrderItemFpo;
import com.dortevia.fbdata.setup.PaymentTermsFpo;
import com.dortevia.fbdata.setup.TaxRateFpo;
import com.dortevia.fbdata.shipping.ShipFpo;
import com.dortevia.fbdata.shipping.ShipItemFpo;
import com.dortevia.fbdata.vendor.VendorFpo;
import com.dortevia.integration.xero.XeroApiException;
import com.dortevia.integration.xero.XeroEndPoints;
import com.dortevia.integration.xero.objects.Address;
import com.dortevia.integration.xero.objects.AddressType;
import com.dortevia.integration.xero.objects.ArrayOfAddress;
import com.dortevia.integration.xero.objects.ArrayOfLineItem;
import com.dortevia.integration.xero.objects.ArrayOfTrackingCategory;
import com.dortevia.integration.xero.objects.Contact;
import com.dortevia.integration.xero.objects.CreditNote;
import com.dortevia.integration.xero.objects.CreditNoteType;
import com.dortevia.integration.xero.objects.Invoice;
import com.dortevia.integration.xero.objects.InvoiceStatus;
import com.dortevia.integration.xero.objects.InvoiceType;
import com.dortevia.integration.xero.objects.LineItem;
import com.dortevia.integration.xero.objects.TrackingCategory;
import com.dortevia.integration.xero.objects.TrackingCategoryOption;
import com.dortevia.sdk.UOMUtil;
import com.dortevia.sdk.constants.CostingMethodConst;
import com.dortevia.sdk.constants.POItemTypeConst;
import com.dortevia.sdk.constants.POTypeConst;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.PaymentTermsTypeConst;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.XeroTransactionStatusConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.PropertyUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class XeroInvoiceBuilder extends ImplController {

	// The following properties are used in Description options.
	private boolean appendTracking;
	private boolean prefixNumber;
	private boolean appendUOM;
	private boolean addNotes;
	
	// tracking and tracking categories.
	private ArrayOfTrackingCategory trackingCategories;
	
	@Autowired
	private ObjectManager objectManager;

	@Autowired
	private LogicAddress logicAddress;
	
	@Autowired
	private LogicXero logicXero;

	public ObjectManager getObjectManager() {
		return objectManager;
	}
	
	public LogicAddress getLogicAddress() {
		return logicAddress;
	}
	
	public LogicXero getLogicXero() {
		return logicXero;
	}

	/**
	 * The method builds an invoice for given PostSoFpo details, creates necessary journal items if any inventory item is selected
	 *
	 * @param postSo - PostSoFpo object
	 * @param journalMap - Map contains accounts and their value to be added as journal entry
	 * @return - the built Invoice object
	 * @throws XeroApiException - any sdk level exception encountered
	 */
	public Invoice buildInvoiceAndJournalEntries(PostSoFpo postSo, Map<String, Money> journalMap)
			throws FbiException, XeroApiException {

		setupDescriptionOptions();
		List<PostSoItemFpo> postSoItemList = getPostSoItemRepository().findAllByPostSoId(postSo.getId());
		SalesOrderFpo soFpo = getSoRepository().findById(postSo.getSoId());

        Invoice invoice = new Invoice();
        invoice.setType(InvoiceType.ACCREC);
        invoice.setStatus(getOrderStatus());
        
        Contact contact = buildContact(soFpo);
        invoice.setContact(contact);
        if (UtilCurrency.isMultiCurrency() && soFpo.getCurrencyId() > 0) {
        	// Xero's rate is the reciprocal of the stored SO currency rate. Example: a stored rate
        	// of 0.8 gives 1.25.
        	invoice.setCurrencyRate(BigDecimal.valueOf(1.0 / soFpo.getCurrencyRate()));
        	invoice.setCurrencyCode(CacheListType.CURRENCY.getFbData(soFpo.getCurrencyId()).getCode());
        }
        
        ArrayOfLineItem arrayOfLineItem = new ArrayOfLineItem();
        List<LineItem> lineItemList = new ArrayList<>();
        arrayOfLineItem.setLineItemList(lineItemList);
        invoice.setLineItems(arrayOfLineItem);
        
        Map<Integer, SalesOrderItemFpo> soItemMap = new HashMap<>();
        for (SalesOrderItemFpo soItemFPO : getSoItemRepository().findAllBySOId(postSo.getSoId())) {
        	soItemMap.put(soItemFPO.getId(), soItemFPO);
        }
        
        String referenceNumber = null;
        Map<Integer, LineItem> lineItemMap = new HashMap<>();
        for (PostSoItemFpo postSoItem : postSoItemList) {
        	SalesOrderItemFpo soItem = soItemMap.get(postSoItem.getSoItemId());
        	if (soItem == null) {
        		throw new FbiException(FbiMessage.GENERAL, "Unable to create invoice.");
        	}
        	
        	// use the shipment number as reference number.
        	if (referenceNumber == null && postSoItem.getShipItemId() > 0) {
        		ShipFpo shipFpo = getShipRepository().findByItemId(postSoItem.getShipItemId());
        		if (shipFpo != null) {
        			// substring(1) drops the first character of the shipment number.
        			referenceNumber = shipFpo.getNum().substring(1);
        		}
        	}
        	
        	LineItem lineItem = new LineItem();
        	lineItem.setSoItemId(postSoItem.getSoItemId());
        	String description = buildDescription(soItem, postSoItem);
        	
    		SOItemTypeConst soItemType = SOItemTypeConst.getConstant(soItem.getTypeId());
    		
    		// create the account mapping
    		if (soItem.getProductId() > 0) {
        		ProductFpo productFpo = getProductRepository().findById(soItem.getProductId());
        		PartFpo partFpo = getPartRepository().findById(productFpo.getPartId());
                if (partFpo == null) {
                	// it is possible that partId is decoupled.
                	partFpo = new PartFpo();
                }

        		AsAccountFpo asAccountFpo;
        		if (partFpo.getTypeId() == PartTypeConst.SHIPPING.getId()) {
            		asAccountFpo = getLogicXero().getAsAccount(productFpo.getIncomeAccountId(), SystemPropertyConst.ACCOUNT_SHIPPING_INCOME_ID.getName(), "Product");
        		} else {
            		asAccountFpo = getLogicXero().getAsAccount(productFpo.getIncomeAccountId(), SystemPropertyConst.ACCOUNT_SALES_RETAIL_ID.getName(), "Product");
        		}

            	lineItem.setAccountCode(asAccountFpo.getAccountNumber());

            	// manage associated journal entry
            	buildJournalEntries(journalMap, postSoItem, partFpo, soItem);
            } else {
            	AsAccountFpo asAccountFpo;
        		if (soItemType == SOItemTypeConst.ASSOC_PRICE) {
        			AssocPriceTypeFpo assocPriceTypeFpo = getAssocPriceTypeRepository().findByName(soItem.getDescription());
        			if (assocPriceTypeFpo == null) {
        				throw new FbiException(FbiMessage.GENERAL, "Unable to find Associated Price. Please check the SO #" + soFpo.getNum() + " Item Desc '" + soItem.getDescription() + "' matches an Associated Price.");
        			} else {
                		asAccountFpo = getLogicXero().getAsAccount(assocPriceTypeFpo.getAccountId(), SystemPropertyConst.ACCOUNT_SALES_RETAIL_ID.getName(), "Product");
        			}
        		} else if (soItemType == SOItemTypeConst.SUBTOTAL || soItemType == SOItemTypeConst.MISC_SALE || soItemType == SOItemTypeConst.MISC_CREDIT) {
                   	asAccountFpo = getLogicXero().getAsAccount(-1, SystemPropertyConst.ACCOUNT_SALES_RETAIL_ID.getName(), "Miscellaneous Item");
        		} else if ((soItemType == SOItemTypeConst.DISCOUNT_AMOUNT) || (soItemType == SOItemTypeConst.DISCOUNT_PERCENTAGE)) {
                    // Non-existent discounts are reported as a general error.
                    DiscountFpo discount = null;
                    if (soItem.getTypeId() == SOItemTypeConst.DISCOUNT_AMOUNT.getId()) {
                        // amount, the product number is the discount name.
                        discount = getDiscountRepository().findByName(soItem.getProductNum());
                    } else if (soItem.getTypeId() == SOItemTypeConst.DISCOUNT_PERCENTAGE.getId()) {
                        // percent, use the item-adjust-id.
                        discount = getDiscountRepository().findById(soItem.getItemAdjustId());
                    }
                    if (discount == null) {
                		throw new FbiException(FbiMessage.GENERAL, "SO #" + soFpo.getNum() + " has a discount (" + soItem.getProductNum() + ") which does not exist.");
                    }
                    asAccountFpo = getLogicXero().getAsAccount(discount.getExpenseAsAccountId(),  SystemPropertyConst.ACCOUNT_DISCOUNT_EXPENSE_ID.getName(),  "");
                } else if (soItemType == SOItemTypeConst.TAX) {
                	String asAccountDefaultId = SystemPropertyConst.ACCOUNT_SALES_TAX_ID.getName();
                	asAccountFpo = getLogicXero().getAsAccount(-1, asAccountDefaultId, "Tax");
        		} else {
        			// all other item types use the sales income account.
                   	asAccountFpo = getLogicXero().getAsAccount(-1, SystemPropertyConst.ACCOUNT_SALES_RETAIL_ID.getName(), "Miscellaneous");
        		}
        		
        		lineItem.setAccountCode(asAccountFpo.getAccountNumber());
            }
        	
        	Quantity quantity = postSoItem.getQty();

			Money unitAmount = getUnitPriceWithAdjustment(soItem);

            // For percentage discounts the posted total price replaces the computed unit price, so
            // the posted quantity multiplies the posted amount.
            if (soItemType == SOItemTypeConst.DISCOUNT_PERCENTAGE) {
                // the posted total price holds the discount amount.
                unitAmount = postSoItem.getTotalPrice();
            }

			// The total is computed before the tiny unit amount adjustment below, which relies on
			// it. It is also computed before currency conversion, which scales unit and total by
			// the same factor.
			Money totalAmount = unitAmount.multiply(postSoItem.getQty());

            // Unit amounts strictly between -0.01 and 0.01, other than zero, are folded into a
            // single unit. The line then carries the whole total. Example: qty 1000 at 0.004
            // becomes qty 1 at 4.00, so the line total is unchanged.
            if (unitAmount.lessThan(0.01) && unitAmount.greaterThan(-0.01) && !unitAmount.isZero()) {
                // The unit amount is below the values xero allows.
                // Adjust the quantity, and unit amount to manage the total correctly.
                unitAmount = totalAmount;
                quantity = Quantity.ONE;
                description += " - Unit amount is below Xero allowed values and was modified to reflect the total cost correctly.";
            }

			lineItem.setQuantity(quantity.bigDecimalValue());
			lineItem.setDescription(description);
			lineItem.setTracking(buildTracking(soItem.getQbClassId()));

        	if (UtilCurrency.isMultiCurrency() && soFpo.getCurrencyId() > 0) {
        		double currencyRate = 1.0 / soFpo.getCurrencyRate();
            	unitAmount = unitAmount.multiply(currencyRate);
            	totalAmount = totalAmount.multiply(currencyRate);
        	}

			lineItem.setUnitAmount(unitAmount.bigDecimalValue());
			lineItem.setLineAmount(totalAmount.bigDecimalValue());
			// determine tax rate
			// outside the US, an item with its own tax id is taxed even if not flagged taxable.
			if (!soItem.isTaxableFlag() && (PropertyUtil.isUs() || (soItem.getTaxId() <= 0))) {
				lineItem.setTaxAmount(Money.ZERO.bigDecimalValue());
				if (soItemType == SOItemTypeConst.TAX) {
					TaxRateFpo soTaxRate = getTaxRateRepository().findByName(soItem.getProductNum());
					if (soTaxRate != null && !Util.isEmpty(soTaxRate.getTypeCode())) {
						lineItem.setTaxType(soTaxRate.getTypeCode());
					} else {
						lineItem.setTaxType("NONE");
					}
				} else {
					lineItem.setTaxType("NONE");
				}
			} else {
				// In the US the order-level rate and tax id apply. Elsewhere the item's own rate
				// and tax id replace them.
				double taxRate = soFpo.getTaxRate();
				TaxRateFpo soTaxRate;
				if (PropertyUtil.isUs()) {
					soTaxRate = getTaxRateRepository().findById(soFpo.getTaxRateId());
				} else {
					taxRate = soItem.getTaxRate();
					soTaxRate = getTaxRateRepository().findById(soItem.getTaxId());
				}
				// Tax is computed on the converted line total. Example: a total of 100.00 at rate
				// 0.08 gives 8.00.
				BigDecimal taxAmount = totalAmount.multiply(taxRate).bigDecimalValue();

				lineItem.setTaxAmount(taxAmount);
				Percent taxRateCheck = new Percent(taxRate);
				if (soTaxRate != null && !Util.isEmpty(soTaxRate.getTypeCode())) {
					lineItem.setTaxType(soTaxRate.getTypeCode());
				} else {
					// With no tax type code on the rate, a zero rate maps to NONE and any other
					// rate maps to OUTPUT.
					if (taxRateCheck.isZero()) {
						lineItem.setTaxType("NONE");
					} else {
						lineItem.setTaxType("OUTPUT");
					}
				}
			}
			// Several posted rows can point to one SO item, for example one item split across
			// shipments. They are merged into one Xero line by summing quantity, line amount and
			// tax. The unit amount of the first row is kept.
			if (lineItemMap.containsKey(postSoItem.getSoItemId())) {
				LineItem mapLineItem = lineItemMap.get(postSoItem.getSoItemId());
				mapLineItem.setQuantity(lineItem.getQuantity().add(mapLineItem.getQuantity()));
				mapLineItem.setLineAmount(lineItem.getLineAmount().add(mapLineItem.getLineAmount()));
				mapLineItem.setTaxAmount(lineItem.getTaxAmount().add(mapLineItem.getTaxAmount()));
				if (appendTracking) {
					mapLineItem.setDescription(mapLineItem.getDescription() + buildTrackingDescription(postSoItem, soItemType));
				}
			} else {
				lineItemMap.put(postSoItem.getSoItemId(), lineItem);
				lineItemList.add(lineItem);
			}
        }

        for (Integer soItemId : lineItemMap.keySet()) {
			// Rounding runs once per SO item after all posted rows are merged, so the merged total
			// is rounded rather than each partial share. Example: 0.333 + 0.333 is sent as 0.67,
			// not 0.66.
			Money roundedLineAmount = new Money(lineItemMap.get(soItemId).getLineAmount()).round();
			LineItem updatedLineItem = lineItemList.stream().filter(lineItem -> lineItem.getSoItemId() == soItemId).findFirst().get();
			updatedLineItem.setLineAmount(roundedLineAmount.bigDecimalValue());
		}

        if(!Util.isEmpty(soFpo.getCustomerPO())) {
            invoice.setReference(soFpo.getCustomerPO());
        }
        // The shipment number takes precedence over the SO number as the invoice number. When the
        // accounting property is on, the SO number is suffixed with the post id so that repeated
        // posts of one order stay distinct.
        if(referenceNumber != null) {
        	// use the shipment number as invoice number.
        	invoice.setInvoiceNumber(referenceNumber);
        } else if (SystemPropertyConst.ACCOUNTING_APPEND_UNIQUE_ID_TO_SO.getBoolean()) {
        	invoice.setInvoiceNumber(soFpo.getNum() + "-" + postSo.getId());
        } else {
        	invoice.setInvoiceNumber(soFpo.getNum());
        }
        
        Date dateShipped = postSo.getPostDate();
        invoice.setDate(dateShipped);
        Date dueDate = getDueDate(soFpo.getPaymentTermsId(), dateShipped);
        invoice.setDueDate(dueDate);
        
        return invoice;
	}
	
	
	public ArrayOfTrackingCategory buildTracking(int qbClassId) {
		if (SystemPropertyConst.CLASS_ACCOUNT_TRACKING_CLASSES.getBoolean()) {
			// Tracking is built only after downloadClasses has loaded the categories and the class
			// id is zero or more. Otherwise no tracking is attached.
			if ((trackingCategories != null) && (qbClassId >= 0)) {
				String xeroCategoryName = SystemPropertyConst.CLASS_XERO_CATEGORY_NAME.getString();
				QBClassSearch qbClass = CacheListType.QB_CLASS.getFbData(qbClassId);
				String trackingCategoryId = "";
				
				/*
				 * Check if xero has a tracking category with the configured name, and if so,
				 * check that the category has an option for the qbClass; if not, stop processing here.
				 */
				for (TrackingCategory trackingCategory : trackingCategories.getTrackingCategoryList()) {
					// If a category with the configured name lacks an option matching the class
					// full name, no tracking is sent. An empty id also means no category matched
					// the configured name.
					if (xeroCategoryName.equals(trackingCategory.getName())) {
						trackingCategoryId  = trackingCategory.getTrackingCategoryID();
						boolean foundCategoryOption = false;
						for (TrackingCategoryOption trackingCategoryOption : trackingCategory.getOptionsAsList()) {
							if (trackingCategoryOption.getName().equals(qbClass.getFullName())) {
								foundCategoryOption = true;
								break;
							}
						}
						
						// If not found, no need to continue.
						if (!foundCategoryOption) {
							return null;
						}
					}
				}

				// No need to process further.
				if (Util.isEmpty(trackingCategoryId)) {
					return null;
				}

				// If found, building the tracking object.
				ArrayOfTrackingCategory arrayOfTrackingCategory = new ArrayOfTrackingCategory();
				TrackingCategory trackingCategory = new TrackingCategory();
				trackingCategory.setName(xeroCategoryName);
				trackingCategory.setOption(qbClass.getFullName());
				trackingCategory.setTrackingCategoryID(trackingCategoryId);

				List<TrackingCategory> trackingCategoriesList = new ArrayList<>();
				trackingCategoriesList.add(trackingCategory);
				arrayOfTrackingCategory.setTrackingCategoryList(trackingCategoriesList);
		
				return arrayOfTrackingCategory;
			}
		}
		return null;
		
	}
	
	/**
	 * An unknown term, or a type other than NET or MONTH, leaves the due date equal to the
	 * transaction date.
	 */
	private Date getDueDate(int paymentTermId, Date txnDate) {
		Date dueDate = txnDate;
		PaymentTermsFpo paymentTerm = getPaymentTermsRepository().findById(paymentTermId);
		if (paymentTerm != null) {
			if (paymentTerm.getTypeId() == PaymentTermsTypeConst.NET.getId()) {
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(txnDate);
				calendar.add(Calendar.DAY_OF_MONTH, paymentTerm.getNetDays());
				dueDate = calendar.getTime();
			} else if (paymentTerm.getTypeId() == PaymentTermsTypeConst.MONTH.getId()) {
				Calendar calTxnDate = Calendar.getInstance();
				calTxnDate.setTime(txnDate);
				Calendar calDueDate = (Calendar) calTxnDate.clone();
				// For MONTH terms the net days value is used as a day of the month. If that day is
				// already past in the transaction month, the due date moves to the next month.
				calDueDate.set(Calendar.DAY_OF_MONTH, paymentTerm.getNetDays());
				if (calDueDate.before(calTxnDate)) {
					calDueDate.add(Calendar.MONTH, 1);
				}
				// If the due day falls within the terms' next-month window, the due date moves one
				// more month. Example: with day 10 and a window of 5, a transaction on the 7th is
				// due on the 10th of the following month.
				if (DateUtil.elapsed(calTxnDate, calDueDate, Calendar.DAY_OF_MONTH) <= paymentTerm.getNextMonth()) {
					calDueDate.add(Calendar.MONTH, 1);
				}
				dueDate = calDueDate.getTime();
			}
		}
		return dueDate;
	}

	/**
	 * The method builds a credit note for given PostSoFpo details, creates necessary journal items if any inventory item is selected
	 *
	 * @param postSoFPO - PostSoFpo object
	 * @param journalMap - Map contains accounts and their value to be added as journal entry
	 * @return - the built CreditNote object
	 * @throws FbiException - if an item or its account data cannot be resolved
	 */
	public CreditNote buildCreditNoteAndJournalEntries(PostSoFpo postSoFPO, Map<String, Money> journalMap)
			throws FbiException {

		setupDescriptionOptions();
		List<PostSoItemFpo> postSoItemList = getPostSoItemRepository().findAllByPostSoId(postSoFPO.getId());
		SalesOrderFpo soFpo = getSoRepository().findById(postSoFPO.getSoId());

        CreditNote creditNote = new CreditNote();
        creditNote.setType(CreditNoteType.ACCRECCREDIT);
        creditNote.setStatus(getOrderStatus());

        Contact contact = buildContact(soFpo);
        creditNote.setContact(contact);
        if (UtilCurrency.isMultiCurrency() && soFpo.getCurrencyId() > 0) {
        	creditNote.setCurrencyRate(BigDecimal.valueOf(1.0 / soFpo.getCurrencyRate()));
        	creditNote.setCurrencyCode(CacheListType.CURRENCY.getFbData(soFpo.getCurrencyId()).getCode());
        }

        ArrayOfLineItem arrayOfLineItem = new ArrayOfLineItem();
        List<LineItem> lineItemList = new ArrayList<>();
        arrayOfLineItem.setLineItemList(lineItemList);
        creditNote.setLineItems(arrayOfLineItem);
        
        Map<Integer, SalesOrderItemFpo> soItemMap = new HashMap<>();
        for (SalesOrderItemFpo soItemFPO : getSoItemRepository().findAllBySOId(postSoFPO.getSoId())) {
        	soItemMap.put(soItemFPO.getId(), soItemFPO);
        }

        Date dateShipped = null;
        String referenceNumber = null;
        for (PostSoItemFpo postSoItem : postSoItemList) {
        	SalesOrderItemFpo soItem = soItemMap.get(postSoItem.getSoItemId());
        	if (soItem == null) {
        		throw new FbiException(FbiMessage.GENERAL, "Unable to create creditNote.");
        	}
        	
        	// use the shipment number as reference number, else the SO number.
        	if (referenceNumber == null) {
        		if (postSoItem.getShipItemId() > 0) {
        			ShipFpo shipFpo = getShipRepository().findByItemId(postSoItem.getShipItemId());
        			if (shipFpo != null) {
            			referenceNumber = shipFpo.getNum().substring(1);
            			dateShipped = shipFpo.getDateShipped();
        			}
        		}
        		
        		if (referenceNumber == null) {
        			referenceNumber = soFpo.getNum();
        		}
        	}

        	// fall back to the receiving date, then to the first ship date.
        	if (dateShipped == null) {
        		if (postSoItem.getReceiptItemId() > 0) {
        			ReceiptItemFpo receiptItemFpo = getReceiptItemRepository().findById(postSoItem.getReceiptItemId());
        			if (receiptItemFpo != null) {
        				dateShipped = receiptItemFpo.getDateReceived();
        			}
        		}
            	if (dateShipped == null) {
                    dateShipped = soFpo.getDateFirstShip();
            	}
        	}
        	
        	LineItem lineItem = new LineItem();
        	lineItem.setQuantity(postSoItem.getQty().bigDecimalValue());
        	
        	lineItem.setDescription(buildDescription(soItem, postSoItem));
        	
    		SOItemTypeConst soItemType = SOItemTypeConst.getConstant(soItem.getTypeId());
    		
    		// create the account mapping
    		if (soItem.getProductId() > 0) {
        		ProductFpo productFpo = getProductRepository().findById(soItem.getProductId());
        		PartFpo partFpo = getPartRepository().findById(productFpo.getPartId());
                if (partFpo == null) {
                	// it is possible that partId is decoupled.
                	partFpo = new PartFpo();
                }
        		AsAccountFpo asAccountFpo;
        		if (partFpo.getTypeId() == PartTypeConst.SHIPPING.getId()) {
            		asAccountFpo = getLogicXero().getAsAccount(productFpo.getIncomeAccountId(), SystemPropertyConst.ACCOUNT_SHIPPING_INCOME_ID.getName(), "Product");
        		} else {
            		asAccountFpo = getLogicXero().getAsAccount(productFpo.getIncomeAccountId(), SystemPropertyConst.ACCOUNT_SALES_RETAIL_ID.getName(), "Product");
        		}

            	lineItem.setAccountCode(asAccountFpo.getAccountNumber());
            	
            	// manage associated journal entry
            	buildJournalEntries(journalMap, postSoItem, partFpo, soItem);
            } else {
            	AsAccountFpo asAccountFpo;
        		if (soItemType == SOItemTypeConst.ASSOC_PRICE) {
        			AssocPriceTypeFpo assocPriceTypeFpo = getAssocPriceTypeRepository().findByName(soItem.getDescription());
        			if (assocPriceTypeFpo == null) {
        				throw new FbiException(FbiMessage.GENERAL, "Unable to find Associated Price. Please check the SO #" + soFpo.getNum() + " Item Desc '" + soItem.getDescription() + "' matches an Associated Price.");
        			} else {
                		asAccountFpo = getLogicXero().getAsAccount(assocPriceTypeFpo.getAccountId(), SystemPropertyConst.ACCOUNT_SALES_RETAIL_ID.getName(), "Product");
        			}
        		} else if (soItemType == SOItemTypeConst.SUBTOTAL || soItemType == SOItemTypeConst.MISC_SALE || soItemType == SOItemTypeConst.MISC_CREDIT) {
                   	asAccountFpo = getLogicXero().getAsAccount(-1, SystemPropertyConst.ACCOUNT_SALES_RETAIL_ID.getName(), "Miscellaneous Item");
        		} else if ((soItemType == SOItemTypeConst.DISCOUNT_AMOUNT) || (soItemType == SOItemTypeConst.DISCOUNT_PERCENTAGE)) {
        			// Non-existent discounts are reported as a general error.
        			DiscountFpo discount = null;
        			if (soItem.getTypeId() == SOItemTypeConst.DISCOUNT_AMOUNT.getId()) {
        				// amount, the product number is the discount name.
        				discount = getDiscountRepository().findByName(soItem.getProductNum());
        			} else if (soItem.getTypeId() == SOItemTypeConst.DISCOUNT_PERCENTAGE.getId()) {
        				// percent, use the item-adjust-id.
            			discount = getDiscountRepository().findById(soItem.getItemAdjustId());
        			}
        			if (discount == null) {
                		throw new FbiException(FbiMessage.GENERAL, "SO #" + soFpo.getNum() + " has a discount (" + soItem.getProductNum() + ") which does not exist.");
        			}
                    asAccountFpo = getLogicXero().getAsAccount(discount.getExpenseAsAccountId(),  SystemPropertyConst.ACCOUNT_DISCOUNT_EXPENSE_ID.getName(),  "");
        		} else if (soItemType == SOItemTypeConst.TAX) {
                	String asAccountDefaultId = SystemPropertyConst.ACCOUNT_SALES_TAX_ID.getName();
                    asAccountFpo = getLogicXero().getAsAccount(-1, asAccountDefaultId, "Tax");
        		} else {
        			// all other item types use the sales income account.
                   	asAccountFpo = getLogicXero().getAsAccount(-1, SystemPropertyConst.ACCOUNT_SALES_RETAIL_ID.getName(), "Miscellaneous");
        		}
        		
        		lineItem.setAccountCode(asAccountFpo.getAccountNumber());
            }
            
			lineItem.setTracking(buildTracking(soItem.getQbClassId()));

        	// Credit note amounts are the negated SO unit price. The total is rounded only on the
        	// multi-currency path.
        	Money unitAmount = getUnitPriceWithAdjustment(soItem).negate();
			Money totalAmount = unitAmount.multiply(postSoItem.getQty());
        	
        	if (UtilCurrency.isMultiCurrency() && soFpo.getCurrencyId() > 0) {
        		double currencyRate = 1.0 / soFpo.getCurrencyRate();
            	unitAmount = unitAmount.multiply(currencyRate);
            	totalAmount = totalAmount.multiply(currencyRate).round();
        	}

			lineItem.setUnitAmount(unitAmount.bigDecimalValue());
			lineItem.setLineAmount(totalAmount.bigDecimalValue());
			// determine tax rate
			// outside the US, an item with its own tax id is taxed even if not flagged taxable.
			if (!soItem.isTaxableFlag() && (PropertyUtil.isUs() || (soItem.getTaxId() <= 0))) {
				lineItem.setTaxAmount(Money.ZERO.bigDecimalValue());
				if (soItemType == SOItemTypeConst.TAX) {
					TaxRateFpo soTaxRate = getTaxRateRepository().findByName(soItem.getProductNum());
					if (soTaxRate != null && !Util.isEmpty(soTaxRate.getTypeCode())) {
						lineItem.setTaxType(soTaxRate.getTypeCode());
					} else {
						lineItem.setTaxType("NONE");
					}
				} else {
					lineItem.setTaxType("NONE");
				}
			} else {
				double taxRate = soFpo.getTaxRate();
				TaxRateFpo soTaxRate;
				if (PropertyUtil.isUs()) {
					soTaxRate = getTaxRateRepository().findById(soFpo.getTaxRateId());
				} else {
					taxRate = soItem.getTaxRate();
					soTaxRate = getTaxRateRepository().findById(soItem.getTaxId());
				}
				BigDecimal taxAmount = totalAmount.multiply(taxRate).bigDecimalValue();

				lineItem.setTaxAmount(taxAmount);
				Percent taxRateCheck = new Percent(taxRate);
				if (soTaxRate != null && !Util.isEmpty(soTaxRate.getTypeCode())) {
					lineItem.setTaxType(soTaxRate.getTypeCode());
				} else {
					if (taxRateCheck.isZero()) {
						lineItem.setTaxType("NONE");
					} else {
						lineItem.setTaxType("OUTPUT");
					}
				}
			}
			// Unlike the invoice, posted rows are not merged here, so each row becomes its own
			// line.
			lineItemList.add(lineItem);
		}

        creditNote.setReference(referenceNumber);
        creditNote.setDate(dateShipped);
        Date dueDate = getDueDate(soFpo.getPaymentTermsId(), dateShipped);
        creditNote.setDueDate(dueDate);

        return creditNote;
	}
	
	// build the COGS journal entries for a posted SO item.
	private void buildJournalEntries(Map<String, Money> journalMap, PostSoItemFpo postSoItem, PartFpo partFpo, SalesOrderItemFpo soItemFpo) throws FbiException {
		// round to the exact money
		Money roundedTotalCost = postSoItem.getPostedTotalCost().round();
		// A cost that rounds to zero writes no journal entries. Drop-ship items never write COGS
		// entries.
		if (roundedTotalCost.isZero()) {
			return;
		}
		if (SOItemTypeConst.getConstant(soItemFpo.getTypeId()) == SOItemTypeConst.DROP_SHIP) {
			return;
		}
		String cogsAccountNum;
		String assetAccountNum;
		if (partFpo.getTypeId() == PartTypeConst.INVENTORY.getId()) {
			AsAccountFpo asAccountFpo = getLogicXero().getAsAccount(partFpo.getCogsAccountId(), SystemPropertyConst.ACCOUNT_COGS_ID.getName(), "Part");
			cogsAccountNum = asAccountFpo.getAccountNumber();
			asAccountFpo = getLogicXero().getAsAccount(partFpo.getInventoryAccountId(), SystemPropertyConst.ACCOUNT_INVENTORY_ASSET_ID.getName(), "Part");
			assetAccountNum = asAccountFpo.getAccountNumber();
		} else if (partFpo.getTypeId() == PartTypeConst.SHIPPING.getId()) {
			AsAccountFpo asAccountFpo = getLogicXero().getAsAccount(partFpo.getCogsAccountId(), SystemPropertyConst.ACCOUNT_COGS_ID.getName(), "Part");
			cogsAccountNum = asAccountFpo.getAccountNumber();
			asAccountFpo = getLogicXero().getAsAccount(partFpo.getAdjustmentAccountId(), SystemPropertyConst.ACCOUNT_SHIPPING_ACCRUAL_ID.getName(), "Non-inventory Item");
			assetAccountNum = asAccountFpo.getAccountNumber();
		} else {
			AsAccountFpo asAccountFpo = getLogicXero().getDefaultAccount(partFpo, true, "Non-inventory Item");
			cogsAccountNum = asAccountFpo.getAccountNumber();
			asAccountFpo = getLogicXero().getDefaultAccount(partFpo, false, "Non-inventory Item");
			assetAccountNum = asAccountFpo.getAccountNumber();
		}

		// COGS gets the cost and the asset or accrual account gets the negated cost, so each item
		// nets to zero across the map.
		LogicXero.addAmountToAccount(journalMap, cogsAccountNum, roundedTotalCost, soItemFpo.getQbClassId());
		LogicXero.addAmountToAccount(journalMap, assetAccountNum, roundedTotalCost.negate(), soItemFpo.getQbClassId());
	}

	private String buildDescription(SalesOrderItemFpo soItem, PostSoItemFpo postSoItem) {
		SOItemTypeConst soItemType = SOItemTypeConst.getConstant(soItem.getTypeId());
		StringBuilder description = new StringBuilder();
		if (soItem.getProductId() > 0) {
			if (prefixNumber) {
				description.append(soItem.getProductNum()).append(" - ");
			}
			description.append(soItem.getDescription());
			if (appendUOM) {
				description.append(" (UOM = ").append(UOMUtil.getUomCode(soItem.getUomId())).append(")");
			}
			if (appendTracking) {
				description.append(buildTrackingDescription(postSoItem, soItemType));
			}
			// The customer part number is appended only when it is non-empty and differs from the
			// product number.
			if (soItem.getCustomerPartNum().length() > 0 && !soItem.getCustomerPartNum().equals(soItem.getProductNum())) {
				description.append(" - (Customer Part # ").append(soItem.getCustomerPartNum()).append(")");
			}
			if (addNotes && !Util.isEmpty(soItem.getNote())) {
				description.append(" - Note: ").append(soItem.getNote());
			}
		} else if (soItemType == SOItemTypeConst.DISCOUNT_AMOUNT) {
			description.append(soItem.getProductNum());
		} else if (soItemType == SOItemTypeConst.DISCOUNT_PERCENTAGE) {
			description.append(soItem.getProductNum());
		} else if (soItemType == SOItemTypeConst.NOTE) {
			description.append(soItem.getDescription());
		} else if (soItemType == SOItemTypeConst.SUBTOTAL) {
			description.append(soItem.getDescription());
			description.append("  ").append(postSoItem.getTotalPrice());
		} else if (soItemType == SOItemTypeConst.TAX) {
			description.append("Tax: ");
			description.append(soItem.getProductNum());
		} else {
			if (!Util.isEmpty(soItem.getProductNum())) {
				description.append(soItem.getProductNum());
				description.append(soItem.getDescription());
			} else {
				description.append(soItem.getDescription());
			}
			// Other item types always append the UOM name, whatever the appendUOM option is set
			// to.
			description.append("  (UOM = ").append(UOMUtil.getUomName(soItem.getUomId())).append(")");
		}
		return description.toString();
	}

	private String buildTrackingDescription(PostSoItemFpo postSoItem, SOItemTypeConst soItemType) {
		StringBuilder description = new StringBuilder();
		// Returns and drop-ship items take tracking from the receipt item. Everything else takes
		// it from the ship item. Output is capped at 4095 characters.
		if (soItemType == SOItemTypeConst.CREDIT_RETURN || soItemType == SOItemTypeConst.DROP_SHIP) {
			// get the tracking from ReceiptItem
			description.append("  ").append(getObjectManager().getTracking(RecordTypeConst.RECEIPT_ITEM, postSoItem.getReceiptItemId()).trackingToStringWithSeparator(" ", 4095, false));
		} else {
			// get the tracking from ShipItem
			description.append("  ").append(getObjectManager().getTracking(RecordTypeConst.SHIP_ITEM, postSoItem.getShipItemId()).trackingToStringWithSeparator(" ", 4095, false));
		}
		return description.toString();
	}
	
	private Contact buildContact(SalesOrderFpo soFpo) {
        CustomerFpo customer = getCustomerRepository().findById(soFpo.getCustomerId());

        Contact contact = new Contact();
        contact.setName(customer.getName());
        contact.setAccountNumber(customer.getNumber());
        contact.setContactStatus("ACTIVE");

        List<Address> addressList = new ArrayList<>();

        Address billToAddress = new Address();
        billToAddress.setAddressType(AddressType.POBOX);
        billToAddress.setAttentionTo(soFpo.getBillToName());
        billToAddress.setAddressLine1(soFpo.getBillToAddress());
        billToAddress.setCity(soFpo.getBillToCity());
		StateFpo billToState = CacheListType.STATE.getFbData(soFpo.getBillToStateId());
		if (billToState != null) {
			billToAddress.setRegion(billToState.getCode());
		}
        billToAddress.setPostalCode(soFpo.getBillToZip());
		CountryFpo billToCountry = CacheListType.COUNTRY.getFbData(soFpo.getBillToCountryId());
		if (billToCountry != null) {
			billToAddress.setCountry(billToCountry.getCode());
		}
        addressList.add(billToAddress);

        Address shipToAddress = new Address();
        shipToAddress.setAddressType(AddressType.STREET);
        shipToAddress.setAttentionTo(soFpo.getShipToName());
        shipToAddress.setAddressLine1(soFpo.getShipToAddress());
        shipToAddress.setCity(soFpo.getShipToCity());
        StateFpo shipToState = CacheListType.STATE.getFbData(soFpo.getShipToStateId());
        if (shipToState != null) {
        	shipToAddress.setRegion(shipToState.getCode());
        }
        shipToAddress.setPostalCode(soFpo.getShipToZip());
        CountryFpo shipToCountry = CacheListType.COUNTRY.getFbData(soFpo.getShipToCountryId());
        if (shipToCountry != null) {
        	shipToAddress.setCountry(shipToCountry.getCode());
        }
        addressList.add(shipToAddress);
        
        ArrayOfAddress addressArray = new ArrayOfAddress();
        addressArray.setAddressList(addressList);
		contact.setAddresses(addressArray);
		return contact;
	}
	
	private Money getUnitPriceWithAdjustment(SalesOrderItemFpo soItemFpo) {
		Money unitAmount = soItemFpo.getUnitPrice();
		if (!soItemFpo.getAdjustAmount().isZero()) {
			// The adjust amount is spread over the quantity to fulfill. Example: an adjustment of
			// -10 over 4 units adds -2.50 to each unit.
			Money unitAdjust = soItemFpo.getAdjustAmount().divide(soItemFpo.getQtyToFulfill());
			unitAmount = unitAmount.add(unitAdjust);
		}
		return unitAmount;
	}
	
	/**
	 * The method builds an invoice for given PostPoFpo details, creates necessary journal items if any inventory item is selected
	 *
	 * @param postPoFPO - PostPoFpo object
	 * @param journalMap - Map contains accounts and their value to be added as journal entry
	 * @return - the built Invoice object
	 * @throws XeroApiException - any sdk level exception encountered
	 */
	public Invoice buildInvoiceAndJournalEntries(PostPoFpo postPoFPO, Map<String,Money> journalMap) throws XeroApiException {
		
		setupDescriptionOptions();
		PurchaseOrderFpo poFpo = getPoRepository().findById(postPoFPO.getPoId());
		
		Invoice invoice = new Invoice();
		invoice.setType(InvoiceType.ACCPAY);
		invoice.setStatus(getOrderStatus());
		
		if(!Util.isEmpty(postPoFPO.getExtRefNumber())) {
			invoice.setInvoiceNumber(postPoFPO.getExtRefNumber());
		} else{
			invoice.setInvoiceNumber(poFpo.getNum());
		}
		
		Contact contact = buildContact(poFpo);
		invoice.setContact(contact);
		if (UtilCurrency.isMultiCurrency() && poFpo.getCurrencyId() > 0) {
			invoice.setCurrencyRate(BigDecimal.valueOf(1.0 / poFpo.getCurrencyRate()));
	    	invoice.setCurrencyCode(CacheListType.CURRENCY.getFbData(poFpo.getCurrencyId()).getCode());
		}
		
		ArrayOfLineItem arrayOfLineItem = new ArrayOfLineItem();
		List<LineItem> lineItemList = new ArrayList<>();
		arrayOfLineItem.setLineItemList(lineItemList);
		invoice.setLineItems(arrayOfLineItem);
		
		populateLineItemsFromPostPoFpo(lineItemList, postPoFPO, journalMap, false);

		Date billDate = postPoFPO.getPostDate();
		invoice.setDate(billDate);
		Date dueDate = getDueDate(poFpo.getPaymentTermsId(), billDate);
        invoice.setDueDate(dueDate);
		return invoice;
	}
	
	private void populateLineItemsFromPostPoFpo(List<LineItem> lineItemList, PostPoFpo postPoFpo, Map<String, Money> journalMap, boolean isCreditNote) throws XeroApiException {
		CostingMethodConst costingMethodId = CostManager.getCostingMethod();
		PurchaseOrderFpo poFpo = getPoRepository().findById(postPoFpo.getPoId());

		Map<Integer, PurchaseOrderItemFpo> poItemMap = new HashMap<>();
		for (PurchaseOrderItemFpo poItem : getPoItemRepository().findAllByPOId(postPoFpo.getPoId())) {
			poItemMap.put(poItem.getId(), poItem);
		}

		List<PostPoItemFpo> postPoItemList = getPostPoItemRepository().findAllByPostPoId(postPoFpo.getId());
		// Each posted PO item is handled on its own. An FbiException is appended to the accounting
		// module's error messages and the loop moves on to the next item. A line added before the
		// failure stays in the list.
		for (PostPoItemFpo postPoItem : postPoItemList) {
			try {
				boolean useShipItem = false;
				ReceiptItemFpo receiptItem = null;
				if (postPoItem.getReceiptItemId() > 0) {
					receiptItem = getReceiptItemRepository().findById(postPoItem.getReceiptItemId());
				} else {
					useShipItem = true;
				}
				
				if ((receiptItem == null) && !useShipItem) {
					throw new FbiException(FbiMessage.GENERAL, "Unable to create bill. Item receipt missing.");
				}

				// Tax entry 1 is the default. Outside the US the receipt's tax id wins, and
				// otherwise the PO item's tax id is used. A lookup that returns nothing becomes an
				// empty rate.
				TaxRateSearch itemTaxRate = CacheListType.TAX.getFbData(1);
				if (!PropertyUtil.isUs()) {
					if (!useShipItem && receiptItem.getTaxId() > 0) {
						itemTaxRate = CacheListType.TAX.getFbData(receiptItem.getTaxId());
					} else {
						PurchaseOrderItemFpo poItem = getPoItemRepository().findById(postPoItem.getPoItemId());
						if (poItem != null) {
							itemTaxRate = CacheListType.TAX.getFbData(poItem.getTaxId());
						}
					}
				}
				if (itemTaxRate == null) {
					itemTaxRate = new TaxRateSearch();
				}

				PurchaseOrderItemFpo poItem;
				// A posted item with no PO item id is rebuilt from the receipt's part as a
				// purchase-type item. This needs a receipt.
				if (postPoItem.getPoItemId() == 0) {
					poItem = buildPoItemFromReceipt(receiptItem, poFpo.getQbClassId());
				} else {
					poItem = poItemMap.get(postPoItem.getPoItemId());
				}
				if (poItem == null) {
					throw new FbiException(FbiMessage.GENERAL, "Unable to create bill. Missing PO Item.");
				}

				LineItem lineItem = new LineItem();
				// The line is added to the list before its fields are filled, so
				// handleAccountEntry can remove it again for shipping parts that are not billed to
				// the vendor.
				lineItemList.add(lineItem);

				TaxRateFpo poTaxRate;
				if (PropertyUtil.isUs()) {
					lineItem.setTaxAmount(BigDecimal.ZERO);
					poTaxRate = getTaxRateRepository().findById(poFpo.getTaxRateId());
				} else {
					BigDecimal taxAmount;
					if (useShipItem) {
						taxAmount = postPoItem.getPostedTotalCost().multiply(itemTaxRate.getRate()).bigDecimalValue();
					} else {
						taxAmount = receiptItem.getBilledTotalCost().multiply(itemTaxRate.getRate()).bigDecimalValue();
					}
					
					if(isCreditNote) {
						taxAmount = taxAmount.negate();
					}
					
					lineItem.setTaxAmount(taxAmount);
					poTaxRate = getTaxRateRepository().findById(poItem.getTaxId());
				}
				if (poTaxRate != null && !Util.isEmpty(poTaxRate.getTypeCode())) {
					lineItem.setTaxType(poTaxRate.getTypeCode());
				} else {
					lineItem.setTaxType("NONE");
				}

				StringBuilder desc = new StringBuilder(buildDescription(poItem));
				Quantity qty = postPoItem.getQty();
				Money totalCost = postPoItem.getPostedTotalCost();
				
				if(isCreditNote) {
					totalCost = totalCost.negate();
				}
				
				// Costs are negated for credit notes before the unit cost is derived, so the later
				// checks see negative values.
				Money unitCost = totalCost.divide(qty);
				
				// Any unit cost whose magnitude is below 0.01 is collapsed to quantity one, so
				// negated credit costs are judged by size. The original quantity is kept only in
				// the description.
				if (unitCost.abs().doubleValue() < 0.01) {
		            // The unit cost is below the values xero allows.
		            // Adjust the quantity, and unit amount to manage the total correctly.
		            unitCost = totalCost;
		            desc.append(" - Original Quantity: ").append(qty).append(" - Unit cost is below Xero allowed values and was modified to reflect the total cost correctly.");
		            qty = Quantity.ONE;
				}
				
				lineItem.setDescription(desc.toString());
				lineItem.setQuantity(qty.bigDecimalValue());
				lineItem.setTracking(buildTracking(poItem.getQbClassId()));

				// In multi-currency mode the total is replaced by the stored foreign amount
				// instead of being converted by rate. Unit cost is divided by the quantity that
				// may already be collapsed to one.
				if (UtilCurrency.isMultiCurrency() && poFpo.getCurrencyId() > 0) {
					totalCost = postPoItem.getMcPostedTotalCost();
					if(isCreditNote) {
						totalCost = totalCost.negate();
					}
					unitCost = totalCost.divide(qty);
				}
				

				lineItem.setUnitAmount(unitCost.bigDecimalValue());
				lineItem.setLineAmount(totalCost.bigDecimalValue());

				// Landed cost and outsourced adjustments apply only when a receipt backs the
				// posted item.
				if (!useShipItem) {
					// manage landed cost adjustments
					handleLandedCostAdjustments(journalMap, poFpo, receiptItem);
				}

				// manage outsource cost adjustments
				if ((receiptItem != null) && (poItem.getTypeId() == POItemTypeConst.OUT_SOURCED.getId())) {
					if (poItem.getPartId() != poItem.getOutsourcedPartId()) {
						handleOutsourcedCostAdjustments(poItem, journalMap, receiptItem);
					}
				}

				// Without a part, use the default account, else resolve the account from the part.
				if (poItem.getPartId() == 0) {
					AsAccountFpo asAccountFpo = getLogicXero().getDefaultAccount(null, false, "Part");
					lineItem.setAccountCode(asAccountFpo.getAccountNumber());
				} else {
					// Adjust the account
					PartFpo partFpo = getPartRepository().findById(poItem.getPartId());
					AsAccountFpo asAccountFpo = handleAccountEntry(lineItemList, journalMap, poFpo, lineItem, receiptItem, partFpo);
	
					// manage part item costs, immediate posting for inventory items
					managePartItemCosts(journalMap, costingMethodId, poFpo, postPoItem, receiptItem, poItem, qty, totalCost, unitCost, asAccountFpo, partFpo);
				}
			} catch (FbiException e) {
				getAccountingModule().appendErrorMessage(e.getMessage());
			}
		}
	}

	private PurchaseOrderItemFpo buildPoItemFromReceipt(ReceiptItemFpo receiptItemFpo, int qbClassId) {
		PartFpo partFpo = getPartRepository().findById(receiptItemFpo.getPartId());
		PurchaseOrderItemFpo poItemFpo = new PurchaseOrderItemFpo();
		poItemFpo.setPartId(partFpo.getId());
		poItemFpo.setPartNum(partFpo.getNum());
		poItemFpo.setUomId(partFpo.getUomId());
		poItemFpo.setDescription(partFpo.getDescription());
		poItemFpo.setQbClassId(qbClassId);
		poItemFpo.setTypeId(POItemTypeConst.PURCHASE.getId());
		poItemFpo.setTaxId(receiptItemFpo.getTaxId());
		return poItemFpo;
	}

	private void managePartItemCosts(Map<String, Money> journalMap, CostingMethodConst costingMethodId, PurchaseOrderFpo poFpo, PostPoItemFpo postPoItem,
			ReceiptItemFpo receiptItemFpo, PurchaseOrderItemFpo poItemFpo, Quantity qty, Money totalCost, Money unitCost, AsAccountFpo asAccountFpo, PartFpo partFpo) throws FbiException {
		Money varianceUnitCost;
		Money variance;

		// Cost variances are posted only for standard costing of inventory parts on non-drop-ship
		// POs. Credit returns under other costing methods are handled in the branch below.
		if ((costingMethodId == CostingMethodConst.CM_STANDARD) && (partFpo.getTypeId() == PartTypeConst.INVENTORY.getId()) && poFpo.getTypeId() != POTypeConst.DROP_SHIP.getId()) {
			Money landedUnitCost = Money.ZERO;
			Money landedTotalCost = Money.ZERO;
			if (receiptItemFpo == null) {
				if (postPoItem.getShipItemId() > 0) {
					ShipItemFpo shipItem = getShipItemRepository().findById(postPoItem.getShipItemId());
					landedUnitCost = shipItem.getTotalCost().divide(qty);
					landedTotalCost = shipItem.getTotalCost();
				}
			} else {
				landedUnitCost = receiptItemFpo.getLandedTotalCost().divide(qty);
				landedTotalCost = receiptItemFpo.getLandedTotalCost();
			}

			boolean isCredit = poItemFpo.getTypeId() == POItemTypeConst.CREDIT_RETURN.getId() || poItemFpo.getTypeId() == POItemTypeConst.MISC_CREDIT.getId();
			if(isCredit) {
				landedUnitCost = landedUnitCost.negate();
			}
			boolean diffPartUom = poItemFpo.getUomId() != partFpo.getUomId();
			// The landed unit cost is converted into the part's UOM before it is compared with the
			// standard cost. A missing conversion fails only this item.
			if(diffPartUom) {
				landedUnitCost = UOMUtil.convertMoney(landedUnitCost, poItemFpo.getUomId(),partFpo.getUomId(), true);
				if(landedUnitCost == null) {
					throw new FbiException(FbiMessage.GENERAL, "Unable to create bill. Item missing UOM conversion.");
				}
			} 
			
			landedUnitCost = landedUnitCost.abs();

			AsAccountFpo varianceAccount = getLogicXero().getAsAccount(partFpo.getVarianceAccountId(), SystemPropertyConst.ACCOUNT_COST_VARIANCE_ID.getName(), "Part");

			// manage outsourced cost adjustments
			if (poItemFpo.getTypeId() == POItemTypeConst.OUT_SOURCED.getId()) {
				PartFpo outsourcedPart = getPartRepository().findById(poItemFpo.getOutsourcedPartId());
				Money outsourcedVariance = outsourcedPart.getStdCost().subtract(partFpo.getStdCost());
				varianceUnitCost = outsourcedVariance.subtract(landedUnitCost);
				AsAccountFpo outsourcedVarianceAccount = getLogicXero().getAsAccount(outsourcedPart.getVarianceAccountId(), SystemPropertyConst.ACCOUNT_COST_VARIANCE_ID.getName(), "Part");
				AsAccountFpo outsourcedAccount = getLogicXero().getAsAccount(outsourcedPart.getInventoryAccountId(), SystemPropertyConst.ACCOUNT_INVENTORY_ASSET_ID.getName(), "Part");
				createVarianceJournalEntry(journalMap, outsourcedVarianceAccount, outsourcedAccount, varianceUnitCost.multiply(qty));
				// Manage cost variance, it counts only if the standard unit cost differs from the landed cost.
			} else if (!landedUnitCost.equals(postPoItem.getStdCost())) {
				Quantity q1 = qty;
				if(diffPartUom) {
					q1 = UOMUtil.convertQty(q1, poItemFpo.getUomId(), partFpo.getUomId(), true);
				}
				// a simple multiplication for standard costing inventory item
				Money totalStandardCost = postPoItem.getStdCost().multiply(q1.doubleValue());
				if(isCredit) {
					// For credit types the landed total carries the opposite sign, so it is added
					// to the standard total instead of subtracted.
					variance = totalStandardCost.add(landedTotalCost);
				} else {
					variance = totalStandardCost.subtract(landedTotalCost);
				}
				createVarianceJournalEntry(journalMap, varianceAccount, asAccountFpo, variance);
			}
		} else if ((poItemFpo.getTypeId() == POItemTypeConst.CREDIT_RETURN.getId()) && (partFpo.getTypeId() == PartTypeConst.INVENTORY.getId())) {
			Money curTotalCostForQty = totalCost;
			if (postPoItem.getShipItemId() > 0) {
				ShipItemFpo shipItem = getShipItemRepository().findById(postPoItem.getShipItemId());
				curTotalCostForQty = shipItem.getTotalCost();
			}
			// A credit return whose posted cost differs from the shipped cost moves the gap to
			// COGS.
			Money totalCostReturned = unitCost.multiply(qty);
			totalCostReturned = totalCostReturned.abs();
			if (!totalCostReturned.equals(curTotalCostForQty)) {
				AsAccountFpo cogsAccount = getLogicXero().getAsAccount(partFpo.getCogsAccountId(), SystemPropertyConst.ACCOUNT_COGS_ID.getName(), "Part return"); 
				variance = curTotalCostForQty.subtract(totalCostReturned);
				variance = variance.negate();
				createVarianceJournalEntry(journalMap, cogsAccount, asAccountFpo, variance);
			}
		}
	}

	private void handleLandedCostAdjustments(Map<String, Money> journalMap, PurchaseOrderFpo poFpo, ReceiptItemFpo receiptItemFpo) throws FbiException {
		// A nonzero gap between the landed and billed receipt cost is posted to the part's
		// account. Drop-ship PO items use the alternate default account.
		Money difference = receiptItemFpo.getLandedTotalCost().subtract(receiptItemFpo.getBilledTotalCost());
		if (difference.isZero()) {
			return;
		}
		PartFpo partFpo = getPartRepository().findById(receiptItemFpo.getPartId());
		AsAccountFpo partAccount;
		if ((receiptItemFpo.getPoItemId() > 0) && poFpo.getTypeId() == POTypeConst.DROP_SHIP.getId()) {
			partAccount = getLogicXero().getDefaultAccount(partFpo, true, "Part");
		} else {
			partAccount = getLogicXero().getDefaultAccount(partFpo, false, "Part");
		}

		PurchaseOrderItemFpo poItemFpo = getPoItemRepository().findById(receiptItemFpo.getPoItemId());
		int qbClassId = -1;
		if (poItemFpo != null) {
			qbClassId = poItemFpo.getQbClassId();
		}
		LogicXero.addAmountToAccount(journalMap, partAccount.getAccountNumber(), difference, qbClassId);
	}

	private void handleOutsourcedCostAdjustments(PurchaseOrderItemFpo poItem, Map<String, Money> journalMap, ReceiptItemFpo receiptItemFpo) throws FbiException {
		Money outsourcedCost = receiptItemFpo.getOutsourcedCost();
		if (outsourcedCost.isZero()) {
			return;
		}
		PartFpo partFpo = getPartRepository().findById(poItem.getPartId());
		AsAccountFpo partAccount = getLogicXero().getDefaultAccount(partFpo, false, "Part");
		LogicXero.addAmountToAccount(journalMap, partAccount.getAccountNumber(), outsourcedCost.negate(), -1);
		
		PartFpo outsourcedPartFpo = getPartRepository().findById(poItem.getOutsourcedPartId());
		AsAccountFpo outsourcedAccount = getLogicXero().getDefaultAccount(outsourcedPartFpo, false, "Part");
		LogicXero.addAmountToAccount(journalMap, outsourcedAccount.getAccountNumber(), outsourcedCost, -1);
	}

	private AsAccountFpo handleAccountEntry(List<LineItem> lineItemList, Map<String, Money> journalMap, PurchaseOrderFpo poFpo, LineItem lineItem,
			ReceiptItemFpo receiptItemFpo, PartFpo partFpo) throws FbiException {
		AsAccountFpo asAccountFpo = getLogicXero().getDefaultAccount(partFpo, false, "Part");
		if ((partFpo.getTypeId() == PartTypeConst.INVENTORY.getId()) && (poFpo.getTypeId() == POTypeConst.DROP_SHIP.getId())) {
			asAccountFpo = getLogicXero().getDefaultAccount(partFpo, true, "Part");
		} else if (partFpo.getTypeId() == PartTypeConst.SHIPPING.getId()) {
			AsAccountFpo shippingAccrualAccount = getLogicXero().getAsAccount(partFpo.getAdjustmentAccountId(), SystemPropertyConst.ACCOUNT_SHIPPING_ACCRUAL_ID.getName(), "Non-inventory Item");
			// A shipping receipt that is not billed to the vendor is booked as a journal entry
			// between accrual and expense rather than as a bill line.
			if (!receiptItemFpo.isBillVendorFlag()) {
				lineItemList.remove(lineItem);
				// post the shipping amount as a journal entry instead of a line item
				createVarianceJournalEntry(journalMap, shippingAccrualAccount, asAccountFpo, receiptItemFpo.getBilledTotalCost());
			}
		}
		lineItem.setAccountCode(asAccountFpo.getAccountNumber());

		return asAccountFpo;
	}
	
	// add the debit and credit journal entries for the given amount
	private void createVarianceJournalEntry(Map<String, Money> journalMap, AsAccountFpo debitAccount, AsAccountFpo creditAccount, Money varianceAmount) throws FbiException {
		// The debit account receives the negated amount and the credit account receives the
		// positive amount. Both carry no class.
		LogicXero.addAmountToAccount(journalMap, debitAccount.getAccountNumber(), varianceAmount.negate(), -1);
		LogicXero.addAmountToAccount(journalMap, creditAccount.getAccountNumber(), varianceAmount, -1);
	}
	
	private InvoiceStatus getOrderStatus() {
		// Only the APPROVED setting yields AUTHORISED. Any other value yields DRAFT.
		if (SystemPropertyConst.XERO_TRANSACTION_STATUS.getString().equals(XeroTransactionStatusConst.APPROVED.getName())) {
			return InvoiceStatus.AUTHORISED;
		} else {
			return InvoiceStatus.DRAFT;
		}
	}

	/**
	 * The method builds a credit note for given PostPoFpo details, creates necessary journal items if any inventory item is selected
	 *
	 * @param postPoFPO - PostPoFpo object
	 * @param journalMap - Map contains accounts and their value to be added as journal entry
	 * @return - the built CreditNote object
	 * @throws XeroApiException - any sdk level exception encountered
	 */
	public CreditNote buildCreditNoteAndJournalEntries(PostPoFpo postPoFPO, Map<String,Money> journalMap) throws XeroApiException {
		
		setupDescriptionOptions();
		PurchaseOrderFpo poFpo = getPoRepository().findById(postPoFPO.getPoId());
		
		CreditNote creditNote = new CreditNote();
		creditNote.setType(CreditNoteType.ACCPAYCREDIT);
		creditNote.setStatus(getOrderStatus());
		creditNote.setCreditNoteNumber(poFpo.getNum());
		
		Contact contact = buildContact(poFpo);
		creditNote.setContact(contact);
		if (UtilCurrency.isMultiCurrency() && poFpo.getCurrencyId() > 0) {
			creditNote.setCurrencyRate(BigDecimal.valueOf(1.0 / poFpo.getCurrencyRate()));
			creditNote.setCurrencyCode(CacheListType.CURRENCY.getFbData(poFpo.getCurrencyId()).getCode());
		}

		ArrayOfLineItem arrayOfLineItem = new ArrayOfLineItem();
		List<LineItem> lineItemList = new ArrayList<>();
		arrayOfLineItem.setLineItemList(lineItemList);
		creditNote.setLineItems(arrayOfLineItem);
		
		populateLineItemsFromPostPoFpo(lineItemList, postPoFPO, journalMap, true);

		Date billDate = postPoFPO.getPostDate();
		creditNote.setDate(billDate);
		Date dueDate = getDueDate(poFpo.getPaymentTermsId(), billDate);
        creditNote.setDueDate(dueDate);
		return creditNote;
	}
	
	private String buildDescription(PurchaseOrderItemFpo poItem) {
		StringBuilder description = new StringBuilder();
		if (prefixNumber) {
			description.append(poItem.getPartNum()).append(" - ");
		}
		description.append(poItem.getDescription());
		if (appendUOM) {
			description.append(" (UOM = ").append(UOMUtil.getUomCode(poItem.getUomId())).append(")");
		}
		if (poItem.getVendorPartNum().length() > 0 && !poItem.getVendorPartNum().equals(poItem.getPartNum())) {
			description.append(" - (Customer Part # ").append(poItem.getVendorPartNum()).append(")");
		}
		if (addNotes && !Util.isEmpty(poItem.getNote())) {
			description.append(" - Note: ").append(poItem.getNote());
		}
		return description.toString();
	}

	private Contact buildContact(PurchaseOrderFpo poFpo) {
        VendorFpo vendor = getVendorRepository().findById(poFpo.getVendorId());

        Contact contact = new Contact();
        contact.setName(vendor.getName());
        contact.setAccountNumber(vendor.getAccountNum());
        contact.setContactStatus("ACTIVE");

        List<Address> addressList = new ArrayList<>();

        Address billToAddress = new Address();
        billToAddress.setAddressType(AddressType.POBOX);
        billToAddress.setAttentionTo(poFpo.getRemitToName());
        billToAddress.setAddressLine1(poFpo.getRemitAddress());
        billToAddress.setCity(poFpo.getRemitCity());
        StateFpo state = CacheListType.STATE.getFbData(poFpo.getRemitStateId());
        if (state != null) {
        	billToAddress.setRegion(state.getCode());
        }
        billToAddress.setPostalCode(poFpo.getRemitZip());
        CountryFpo country = CacheListType.COUNTRY.getFbData(poFpo.getRemitCountryId());
        if (country != null) {
        	billToAddress.setCountry(country.getCode());
        }
        addressList.add(billToAddress);

        Address shipToAddress = new Address();
        shipToAddress.setAddressType(AddressType.STREET);
        shipToAddress.setAttentionTo(poFpo.getShipToName());
        shipToAddress.setAddressLine1(poFpo.getShipToAddress());
        shipToAddress.setCity(poFpo.getShipToCity());
        shipToAddress.setPostalCode(poFpo.getShipToZip());
		StateFpo shipToState = CacheListType.STATE.getFbData(poFpo.getShipToStateId());
		if (shipToState != null) {
			shipToAddress.setRegion(shipToState.getCode());
		}
        CountryFpo shipToCountry = CacheListType.COUNTRY.getFbData(poFpo.getShipToCountryId());
        if (shipToCountry != null) {
        	shipToAddress.setCountry(shipToCountry.getCode());
        }
        addressList.add(shipToAddress);
        
        ArrayOfAddress addressArray = new ArrayOfAddress();
        addressArray.setAddressList(addressList);
		contact.setAddresses(addressArray);
		return contact;
	}
	
	/**
	 * Description options are reread from system properties at the start of every build, so
	 * property changes apply to the next document.
	 */
	private void setupDescriptionOptions() {
		appendTracking = SystemPropertyConst.ACCOUNTING_EXPORT_TRACKING_TO_QB.getBoolean();
		prefixNumber = SystemPropertyConst.ACCOUNTING_DESC_NUMBER.getBoolean();
		appendUOM = SystemPropertyConst.ACCOUNTING_DESC_UOM.getBoolean();
		addNotes = SystemPropertyConst.ACCOUNTING_EXPORT_ORDER_ITEM_NOTE.getBoolean();
	}

	/**
	 * The categories are cached on this shared service. buildTracking uses them until the next
	 * download.
	 */
	public void downloadClasses() throws FbiException {
		try {
			trackingCategories = logicXero.getConnectionDriver().get(XeroEndPoints.TRACKING_CATEGORIES).getTrackingCategories();
		} catch (XeroApiException e) {
			throw new FbiException(e.getMessage(), e);
		}
	}
	
}
