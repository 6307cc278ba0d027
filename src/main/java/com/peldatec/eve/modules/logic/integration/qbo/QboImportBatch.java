/*
 * Pages through the records of one QuickBooks Online entity type, 100 per query. The constructor
 * reads the total count once, and each getNextBatch call queries from the current position and
 * then moves it forward. Callers loop while hasMore is true.
 */
package com.peldatec.eve.modules.logic.integration.qbo;

import com.dortevia.integration.qbo.QboApiException;
import com.intuit.ipp.core.IEntity;
import com.intuit.ipp.services.QueryResult;

import java.util.List;

public class QboImportBatch<T extends IEntity> {
	private static final int BATCH_SIZE = 100;
	private QboConnectionDriver connectionDriver;
	private int totalCount;
	private int currentPosition = 1;
	private String query;

	public QboImportBatch(QboConnectionDriver connectionDriver, Class entity) throws QboApiException {
		this.connectionDriver = connectionDriver;
		// The count is read only here, so hasMore never sees records added after construction.
		this.totalCount = connectionDriver.getCount(entity);
		this.query = "SELECT * FROM " + entity.getSimpleName();
	}

	public QboConnectionDriver getConnectionDriver() {
		return connectionDriver;
	}

	public List<T> getNextBatch() throws QboApiException {
		StringBuilder query = new StringBuilder(this.query);
		// The second call, for example, sends "SELECT * FROM Customer STARTPOSITION 101 MAXRESULTS
		// 100".
		query.append(" STARTPOSITION ").append(this.currentPosition).append(" MAXRESULTS ").append(QboImportBatch.BATCH_SIZE);

		// Capture the query results
		QueryResult queryResult = getConnectionDriver().getWhere(query.toString());

		// Increment current position
		currentPosition += QboImportBatch.BATCH_SIZE;

		// Return the entities
		return (List<T>) queryResult.getEntities();
	}

	public boolean hasMore() {
		// Positions are 1-based, so the last record sits at totalCount
		return currentPosition <= totalCount;
	}
}
