package com.dortevia.entity.accounting;

import org.springframework.stereotype.Repository;

/**
 * The repository the modules are given for the log of accounting exports. The program keeps no
 * export log records of its own yet, so it offers no queries.
 */
@Repository
public class AccountingExportLogRepository {
}
