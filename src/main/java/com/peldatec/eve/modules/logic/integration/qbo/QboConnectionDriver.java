/*
 * Runs QuickBooks Online data-service calls (find all, find by id, query, add, update, delete and
 * count) and turns their failures into QboApiException. Each call logs its request, asks a lazily
 * built QboConnection for the data service and runs the operation. If the service rejects the
 * token, refreshAccessToken obtains new tokens, stores them encrypted through logicSysProperties
 * and repeats the same operation through a lambda. getAccessToken stores the first token pair and
 * the encrypted company id through the same store.
 */
package com.peldatec.eve.modules.logic.integration.qbo;

import com.peldatec.eve.modules.logic.setup.LogicSysProperties;
import com.dortevia.integration.qbo.QboApiException;
import com.dortevia.integration.qbo.QboConnection;
import com.dortevia.integration.xero.objects.ResponseObject;
import com.dortevia.util.logging.FBLogger;
import com.google.gson.Gson;
import com.intuit.ipp.core.IEntity;
import com.intuit.ipp.data.IntuitEntity;
import com.intuit.ipp.exception.AuthenticationException;
import com.intuit.ipp.exception.FMSException;
import com.intuit.ipp.exception.InvalidTokenException;
import com.intuit.ipp.exception.ValidationException;
import com.intuit.ipp.services.DataService;
import com.intuit.ipp.services.QueryResult;
import com.intuit.oauth2.client.OAuth2PlatformClient;
import com.intuit.oauth2.data.BearerTokenResponse;
import com.intuit.oauth2.exception.OAuthException;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Wraps the QuickBooks Online data service, retrying each call once after refreshing the OAuth
 * tokens when the token is rejected.
 */
@Service
public class QboConnectionDriver {

	/* ******************************************************************************************************************************************************
	 * Constants
	 ***************************************************************************************************************************************************** */

	public static final int MAX_BATCH_ITEMS = 25;


	/* ******************************************************************************************************************************************************
	 * Logger
	 ***************************************************************************************************************************************************** */

	@SuppressWarnings("unused")
	private static class QboLogger {

		/**
		 * Prefixes every debug line, so a request logs as "QuickBooks Online - Method: GET".
		 */
		private static final String TAG = "QuickBooks Online";

		/**
		 * All logging in the driver goes through this single debug level.
		 */
		public static void debug(String message) {

			FBLogger.debug(TAG + " - " + message);
		}

	}


	/* ******************************************************************************************************************************************************
	 * Private Variables
	 ***************************************************************************************************************************************************** */

	private Gson gson = new Gson();
	/**
	 * Shared by every method through getQboConnection; it stays null until the first call needs
	 * it.
	 */
	private QboConnection qboConnection;

	/**
	 * Holds the encrypted access token, refresh token and company id written by getAccessToken and
	 * setQboTokens.
	 */
	@Autowired
	private LogicSysProperties logicSysProperties;


	/* ******************************************************************************************************************************************************
	 * Get Objects
	 ***************************************************************************************************************************************************** */

	public QboConnection getQboConnection() {

		// The connection is created lazily and then reused; the check is not synchronized, so
		// concurrent first calls may each build one.
		if (qboConnection == null) {
			qboConnection = new QboConnection();
		}
		return qboConnection;
	}


	/**
	 * The retry lambdas call this again instead of reusing a captured service, so the retried call
	 * fetches its service from the connection after the new tokens have been stored.
	 */
	public DataService getDataService() {

		return getQboConnection().getDataService();

	}


	public String createRequestToken() {

		return getQboConnection().createRequestToken();
	}


	/**
	 * Exchanges the authorization code through the connection; nothing is returned, and the only
	 * result is the three values written to the property store.
	 */
	public void getAccessToken(String authCode, String companyId) {

		ResponseObject responseObject = getQboConnection().getAccessToken(authCode);

		// The access token is read from getOauth_token and the refresh token from getRefreshToken
		// on the same response.
		String accessToken = responseObject.getOauth_token();
		String refreshToken = responseObject.getRefreshToken();

		this.setQboTokens(accessToken, refreshToken);

		// The company id is stored encrypted alongside the tokens.
		logicSysProperties.setProperty("QboCompanyId", getQboConnection().getEncryptor().encrypt(companyId));
	}


	/**
	 * Both tokens are replaced together, because a refresh returns a new refresh token as well as
	 * a new access token.
	 */
	public void setQboTokens(String accessToken, String refreshToken) {

		// Each token is encrypted separately with the connection's encryptor before it is stored.
		logicSysProperties.setProperty("QboAccessToken", getQboConnection().getEncryptor().encrypt(accessToken));
		logicSysProperties.setProperty("QboRefreshToken", getQboConnection().getEncryptor().encrypt(refreshToken));
	}


	/* ******************************************************************************************************************************************************
	 * HTTP Methods
	 ***************************************************************************************************************************************************** */

	public <T extends IEntity> List<T> get(T entity) throws QboApiException {

		QboLogger.debug("Method: GET");
		// The entity is serialized to JSON with Gson only for the debug log.
		QboLogger.debug(gson.toJson(entity));

		List<T> responseString;

		try {
			// findAll uses the entity only to pick the type to list.
			responseString = getDataService().findAll(entity);

		} catch (InvalidTokenException | AuthenticationException e) {
			// The retry runs inside refreshAccessToken, and that method does not refresh again, so
			// a failure of the retried call ends as a QboApiException.
			responseString = refreshAccessToken(() -> getDataService().findAll(entity));

		} catch (ValidationException e) {
			// Only the text after the marker is kept for the user; if the marker is absent,
			// substringAfter returns an empty string.
			throw new QboApiException(StringUtils.substringAfter(e.getMessage(), "ERROR MESSAGE:"), e);

		} catch (FMSException e) {
			// Any other service error is wrapped whole, keeping its full message.
			throw new QboApiException(e);
		}

		return responseString;
	}


	public <T extends IntuitEntity> T get(T entity, String id) throws QboApiException {

		// The id is written into the caller's entity, so the caller's object is changed even if
		// the lookup fails.
		entity.setId(id);

		QboLogger.debug("Method: GET");
		QboLogger.debug(gson.toJson(entity));

		T responseString = null;
		try {
			responseString = getDataService().findById(entity);

		} catch (InvalidTokenException | AuthenticationException e) {
			responseString = refreshAccessToken(() -> getDataService().findById(entity));

		} catch (ValidationException e) {
			throw new QboApiException(StringUtils.substringAfter(e.getMessage(), "ERROR MESSAGE:"), e);

		} catch (FMSException e) {

			// object was not found, do not raise error
			if (e.getMessage().contains("Object Not Found")) {

				// A missing object gives null instead of an exception, so callers must check for
				// null; the match is on message text and only happens on the first try, not on the
				// retry after a refresh.
				responseString = null;

			} else {

				throw new QboApiException(e);
			}
		}
		return responseString;
	}


	/**
	 * Returns the raw query result, which count queries need for their total.
	 */
	public QueryResult getWhere(String query) throws QboApiException {

		QboLogger.debug("Method: QUERY");
		QboLogger.debug(query);

		QueryResult responseString = null;
		try {
			// The query text is sent to the service exactly as given.
			responseString = getDataService().executeQuery(query);

		} catch (InvalidTokenException | AuthenticationException e) {
			responseString = refreshAccessToken(() -> getDataService().executeQuery(query));

		} catch (ValidationException e) {
			throw new QboApiException(StringUtils.substringAfter(e.getMessage(), "ERROR MESSAGE:"), e);

		} catch (FMSException e) {
			throw new QboApiException(e);
		}
		return responseString;
	}


	public <T extends IEntity> List<T> getWhere(String query, T entity) throws QboApiException {

		QboLogger.debug("Method: QUERY");
		QboLogger.debug(query);
		List<T> responseString = null;
		try {
			QueryResult queryResult = getDataService().executeQuery(query);
			// The cast is unchecked; callers must pass a query whose entities are of type T.
			responseString = (List<T>) queryResult.getEntities();

		} catch (InvalidTokenException | AuthenticationException e) {
			// The retry repeats the same unchecked cast on the fresh result.
			responseString = refreshAccessToken(() -> (List<T>) getDataService().executeQuery(query).getEntities());

		} catch (ValidationException e) {
			throw new QboApiException(StringUtils.substringAfter(e.getMessage(), "ERROR MESSAGE:"), e);

		} catch (FMSException e) {
			throw new QboApiException(e);
		}
		return responseString;
	}


	/**
	 * Note that put calls add, which creates a new entity, while post calls update.
	 */
	public <T extends IEntity> T put(T entity) throws QboApiException {

		QboLogger.debug("Method: PUT");
		QboLogger.debug(gson.toJson(entity));

		T responseString = null;
		try {
			// The result is the entity that the service returns after creating it.
			responseString = getDataService().add(entity);

		} catch (InvalidTokenException | AuthenticationException e) {
			responseString = refreshAccessToken(() -> getDataService().add(entity));

		} catch (ValidationException e) {
			throw new QboApiException(StringUtils.substringAfter(e.getMessage(), "ERROR MESSAGE:"), e);

		} catch (FMSException e) {
			throw new QboApiException(e);
		}
		return responseString;
	}


	public <T extends IEntity> T post(T entity) throws QboApiException {

		QboLogger.debug("Method: POST");
		QboLogger.debug(gson.toJson(entity));

		T responseString = null;
		try {
			// update sends the caller's entity as it stands and returns the service's copy.
			responseString = getDataService().update(entity);

		} catch (InvalidTokenException | AuthenticationException e) {
			responseString = refreshAccessToken(() -> getDataService().update(entity));

		} catch (ValidationException e) {
			throw new QboApiException(StringUtils.substringAfter(e.getMessage(), "ERROR MESSAGE:"), e);

		} catch (FMSException e) {
			throw new QboApiException(e);
		}
		return responseString;
	}


	public <T extends IEntity> T delete(T entity) throws QboApiException {

		QboLogger.debug("Method: DELETE");
		QboLogger.debug(gson.toJson(entity));

		T responseString = null;
		try {
			// The returned entity is whatever the service reports for the deleted object.
			responseString = getDataService().delete(entity);

		} catch (InvalidTokenException | AuthenticationException e) {
			responseString = refreshAccessToken(() -> getDataService().delete(entity));

		} catch (ValidationException e) {
			throw new QboApiException(StringUtils.substringAfter(e.getMessage(), "ERROR MESSAGE:"), e);

		} catch (FMSException e) {
			throw new QboApiException(e);
		}
		return responseString;
	}


	/* ******************************************************************************************************************************************************
	 * Interface Methods
	 ***************************************************************************************************************************************************** */

	public int getCount(Class entity) throws QboApiException {

		// For example, passing Customer.class gives "SELECT COUNT(*) FROM Customer".
		String query = "SELECT COUNT(*) FROM " + entity.getSimpleName();

		// Going through getWhere gives the count query the same token refresh and error handling.
		QueryResult result = getWhere(query);
		return result.getTotalCount();
	}


	/* ******************************************************************************************************************************************************
	 * Private Methods
	 ***************************************************************************************************************************************************** */

	private <T> T refreshAccessToken(SupplierThrows<T> function) throws QboApiException {

		// The OAuth client comes from the same cached connection that supplies the data service.
		OAuth2PlatformClient client = getQboConnection().getClient();

		// The refresh token is read from a system property, not from logicSysProperties, so this
		// relies on the two stores staying in step.
		String refreshToken = System.getProperty("QboRefreshToken");
		T responseObject;
		try {
			// The stored refresh token is encrypted, so it is decrypted before being sent to the
			// OAuth client.
			BearerTokenResponse bearerTokenResponse = client
					.refreshToken(getQboConnection().getEncryptor().decrypt(refreshToken));

			// The new pair is stored before the retry, so the retried call runs after the store
			// holds the new tokens and a later call finds them there.
			setQboTokens(bearerTokenResponse.getAccessToken(), bearerTokenResponse.getRefreshToken());

			// The operation is attempted only once more; its result, or its failure, is final.
			responseObject = function.get();

		} catch (OAuthException e) {
			// An OAuth failure means the refresh token was rejected, so the user has to connect to
			// QuickBooks Online again.
			throw new QboApiException("Reintegrate with QuickBooks Online", e);

		} catch (FMSException e) {
			// Errors from the retried call are wrapped whole; the ValidationException trimming and
			// the "Object Not Found" handling in the callers do not apply here.
			throw new QboApiException(e);
		}
		return responseObject;
	}


}
