/*
 * Stand-in for com.dortevia.qbfc.jibx.company.CompanyActivityQueryRq, one of the qbXML message
 * objects of the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.company;

import com.dortevia.qbfc.jibx.base.RequestBase;

/**
 * The query of the company file's activity (last restore and similar).
 */
public class CompanyActivityQueryRq extends RequestBase {
}
