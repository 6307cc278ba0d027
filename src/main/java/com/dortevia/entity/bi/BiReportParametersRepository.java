package com.dortevia.entity.bi;

import org.springframework.stereotype.Repository;

/**
 * The repository the modules are given for BI report parameters. The parameter values are kept
 * with their report (BiReportFpo.setParams, table bireportparameters) and stored through the BI
 * report repository, so this one has no calls of its own.
 */
@Repository
public class BiReportParametersRepository {
}
