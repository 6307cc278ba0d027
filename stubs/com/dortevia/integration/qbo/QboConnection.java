/*
 * Stand-in for the program's connection to QuickBooks Online, which hands out the Intuit SDK's
 * data service and OAuth client signed in with the company's stored tokens. QuickBooks Online
 * cannot be reached from here: the data service records each request and fails it with
 * FMSException ("not available"), the OAuth client refuses to refresh tokens, and connecting a
 * company is refused.
 */
package com.dortevia.integration.qbo;

import com.peldatec.security.Encryptor;
import com.dortevia.integration.xero.objects.ResponseObject;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.intuit.ipp.core.IEntity;
import com.intuit.ipp.exception.FMSException;
import com.intuit.ipp.services.BatchOperation;
import com.intuit.ipp.services.DataService;
import com.intuit.ipp.services.QueryResult;
import com.intuit.oauth2.client.OAuth2PlatformClient;
import com.intuit.oauth2.data.BearerTokenResponse;
import com.intuit.oauth2.exception.OAuthException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class QboConnection {

    public static final String NOT_AVAILABLE = "QuickBooks Online is not available.";

    private static final List<String> REQUESTS = Collections.synchronizedList(new ArrayList<>());

    private final DataService dataService = new UnavailableDataService();
    private final OAuth2PlatformClient client = new UnavailableOAuthClient();

    /**
     * @return the encryption of the stored tokens and company id
     */
    public Encryptor getEncryptor() {
        return Encryptor.getInstance();
    }

    public DataService getDataService() {
        return dataService;
    }

    public OAuth2PlatformClient getClient() {
        return client;
    }

    /**
     * Would give the address where the user lets this application use a QuickBooks Online company.
     *
     * @throws ExceptionMainFree always: QuickBooks Online is not available
     */
    public String createRequestToken() {
        REQUESTS.add("authorize");
        throw new ExceptionMainFree(CodeObjectConst.QBO, CodeErrorConst.FREE_MESSAGE, NOT_AVAILABLE);
    }

    /**
     * Would trade an authorization code for the company's tokens.
     *
     * @throws ExceptionMainFree always: QuickBooks Online is not available
     */
    public ResponseObject getAccessToken(String authCode) {
        REQUESTS.add("token " + authCode);
        throw new ExceptionMainFree(CodeObjectConst.QBO, CodeErrorConst.FREE_MESSAGE, NOT_AVAILABLE);
    }

    /**
     * @return the requests made so far, oldest first: the operation and the entity or query
     */
    public static List<String> getRequests() {
        synchronized (REQUESTS) {
            return new ArrayList<>(REQUESTS);
        }
    }

    private static FMSException record(String operation, Object subject) {
        REQUESTS.add(operation + " " + (subject instanceof IEntity ? subject.getClass().getSimpleName() : String.valueOf(subject)));
        return new FMSException(NOT_AVAILABLE);
    }

    /**
     * The SDK's data service with every request failing.
     */
    private static class UnavailableDataService extends DataService {

        @Override
        public <T extends IEntity> List<T> findAll(T entity) throws FMSException {
            throw record("findAll", entity);
        }

        @Override
        public <T extends IEntity> T findById(T entity) throws FMSException {
            throw record("findById", entity);
        }

        @Override
        public <T extends IEntity> T add(T entity) throws FMSException {
            throw record("add", entity);
        }

        @Override
        public <T extends IEntity> T update(T entity) throws FMSException {
            throw record("update", entity);
        }

        @Override
        public <T extends IEntity> T delete(T entity) throws FMSException {
            throw record("delete", entity);
        }

        @Override
        public QueryResult executeQuery(String query) throws FMSException {
            throw record("query", query);
        }

        @Override
        public void executeBatch(BatchOperation batchOperation) throws FMSException {
            throw record("batch", batchOperation);
        }
    }

    /**
     * The SDK's OAuth client with every token request refused.
     */
    private static class UnavailableOAuthClient extends OAuth2PlatformClient {

        @Override
        public BearerTokenResponse refreshToken(String refreshToken) throws OAuthException {
            REQUESTS.add("refresh");
            throw new OAuthException(NOT_AVAILABLE);
        }

        @Override
        public BearerTokenResponse retrieveBearerTokens(String authCode, String redirectUri) throws OAuthException {
            REQUESTS.add("token " + authCode);
            throw new OAuthException(NOT_AVAILABLE);
        }
    }
}
