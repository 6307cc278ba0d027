/*
 * Stand-in for the program's connection to QuickBooks Online, which hands out the Intuit SDK's
 * data service and OAuth client signed in with the company's stored tokens. QuickBooks Online
 * cannot be reached from here, so the data service is the SDK's own answering from a plain local
 * store of the company instead of the service: what is added is kept with a new id and sync token,
 * active and (a customer) no job unless it says (an add with a kept id updates it), updates and deletes change what is kept, and reads, queries
 * (SELECT * or COUNT(*) FROM an entity, with a WHERE field = or IN quoted values, by pages; entity
 * and field names in any case) and batches of creates answer from it. The company's information is
 * read by the company's id: the one the company holds answers. Every request is
 * recorded. Signing in stays refused: the OAuth client refuses to refresh tokens, and connecting a
 * company is refused.
 */
package com.dortevia.integration.qbo;

import com.peldatec.security.Encryptor;
import com.dortevia.integration.xero.objects.ResponseObject;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.intuit.ipp.core.IEntity;
import com.intuit.ipp.data.BatchItemRequest;
import com.intuit.ipp.data.CompanyInfo;
import com.intuit.ipp.data.Customer;
import com.intuit.ipp.data.IntuitEntity;
import com.intuit.ipp.data.ObjectFactory;
import com.intuit.ipp.data.OperationEnum;
import com.intuit.ipp.exception.FMSException;
import com.intuit.ipp.services.BatchOperation;
import com.intuit.ipp.services.DataService;
import com.intuit.ipp.services.QueryResult;
import com.intuit.oauth2.client.OAuth2PlatformClient;
import com.intuit.oauth2.data.BearerTokenResponse;
import com.intuit.oauth2.exception.OAuthException;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QboConnection {

    public static final String NOT_AVAILABLE = "QuickBooks Online is not available.";

    private static final List<String> REQUESTS = Collections.synchronizedList(new ArrayList<>());
    /** The entities of the company, in the order they were added. */
    private static final List<IntuitEntity> STORE = Collections.synchronizedList(new ArrayList<>());
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    /**
     * Unlike the SDK's DataService, which sends each call to QuickBooks Online, this one reads and
     * writes only the static STORE, which every QboConnection shares, so entities outlive the
     * connection that added them.
     */
    private final DataService dataService = new StoreDataService();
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

    private static void record(String operation, Object subject) {
        REQUESTS.add(operation + " " + (subject instanceof IEntity ? subject.getClass().getSimpleName() : String.valueOf(subject)));
    }

    /**
     * The SDK's data service answering from the local store of the company's entities.
     */
    private static class StoreDataService extends DataService {

        private static final Pattern QUERY = Pattern.compile("SELECT\\s+(\\*|COUNT\\(\\*\\)|\\w+)\\s+FROM\\s+(\\w+)"
                + "(?:\\s+WHERE\\s+(\\w+)\\s*(?:=|IN)\\s*\\(?(.*?)\\)?)?(?:\\s+ORDERBY\\s+.*?)?"
                + "(?:\\s+STARTPOSITION\\s+(\\d+))?(?:\\s+MAXRESULTS\\s+(\\d+))?\\s*",
                Pattern.CASE_INSENSITIVE);

        @Override
        public <T extends IEntity> List<T> findAll(T entity) {
            record("findAll", entity);
            return stored(entity.getClass());
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T extends IEntity> T findById(T entity) {
            record("findById", entity);
            return (T) find(entity);
        }

        @Override
        public <T extends IEntity> T add(T entity) throws FMSException {
            record("add", entity);
            // the service creates and updates through the same request: a kept id updates
            return ((IntuitEntity) entity).getId() != null && find(entity) != null ? replace(entity) : store(entity);
        }

        @Override
        public <T extends IEntity> T update(T entity) throws FMSException {
            record("update", entity);
            return replace(entity);
        }

        private static <T extends IEntity> T replace(T entity) throws FMSException {
            IntuitEntity kept = find(entity);
            if (kept == null) {
                throw new FMSException("Object Not Found: " + entity.getClass().getSimpleName() + " " + ((IntuitEntity) entity).getId());
            }
            IntuitEntity changed = (IntuitEntity) entity;
            // The sync token sent is replaced by the kept one plus one, e.g. kept "3" gives "4",
            // so a stale token is never refused here. QuickBooks Online rejects an update whose
            // sync token is not the current one.
            changed.setSyncToken(Integer.toString(Integer.parseInt(kept.getSyncToken()) + 1));
            STORE.set(STORE.indexOf(kept), filled(changed));
            return entity;
        }

        @Override
        public <T extends IEntity> T delete(T entity) throws FMSException {
            record("delete", entity);
            // Any entity is removed outright here, with no sync-token check. QuickBooks Online
            // refuses to delete list entities such as a customer, which are made inactive instead.
            if (!STORE.remove(find(entity))) {
                throw new FMSException("Object Not Found: " + entity.getClass().getSimpleName() + " " + ((IntuitEntity) entity).getId());
            }
            return entity;
        }

        @Override
        public QueryResult executeQuery(String query) throws FMSException {
            record("query", query);
            Matcher matcher = QUERY.matcher(query.trim());
            if (!matcher.matches()) {
                // A WHERE using LIKE, < or > does not fit the pattern and is refused here as a
                // parser error, though QuickBooks Online accepts such conditions.
                throw new FMSException("QueryParserError: " + query);
            }
            Class<?> type = null;
            // entity and field names are read without regard to case, as the service does
            for (Method create : ObjectFactory.class.getMethods()) {
                if (create.getParameterCount() == 0 && create.getName().equalsIgnoreCase("create" + matcher.group(2))) {
                    type = create.getReturnType();
                }
            }
            if (type == null) {
                throw new FMSException("QueryValidationError: " + matcher.group(2));
            }
            List<IEntity> found = new ArrayList<>();
            for (IEntity entity : StoreDataService.<IEntity>stored(type)) {
                if (matcher.group(3) == null || matcher.group(4).contains("'" + property(entity, matcher.group(3)) + "'")) {
                    found.add(entity);
                }
            }
            QueryResult result = new QueryResult();
            result.setTotalCount(found.size());
            if (!matcher.group(1).toUpperCase().startsWith("COUNT")) {
                // the page asked for: from the start position (counted from 1), at most the results
                int from = Math.min(found.size(), matcher.group(5) == null ? 0 : Integer.parseInt(matcher.group(5)) - 1);
                int to = matcher.group(6) == null ? found.size() : Math.min(found.size(), from + Integer.parseInt(matcher.group(6)));
                result.setEntities(found.subList(from, to));
            }
            return result;
        }

        @Override
        public void executeBatch(BatchOperation batchOperation) {
            record("batch", batchOperation.getBIds());
            // Only create items are carried out; update, delete and query items in a batch get no
            // result here, while the service runs each of them.
            for (BatchItemRequest item : batchOperation.getBatchItemRequests()) {
                if (item.getOperation() == OperationEnum.CREATE && item.getIntuitObject() != null) {
                    batchOperation.getEntityResult().put(item.getBId(), store(item.getIntuitObject().getValue()));
                }
            }
        }

        private static <T extends IEntity> T store(T entity) {
            IntuitEntity intuitEntity = (IntuitEntity) entity;
            intuitEntity.setId(Integer.toString(NEXT_ID.incrementAndGet()));
            intuitEntity.setSyncToken("0");
            STORE.add(filled(intuitEntity));
            return entity;
        }

        /** The service fills what a record leaves out: it is active, and a customer is no job. */
        private static IntuitEntity filled(IntuitEntity entity) {
            if (entity instanceof Customer customer && customer.isJob() == null) {
                customer.setJob(false);
            }
            try {
                if (entity.getClass().getMethod("isActive").invoke(entity) == null) {
                    entity.getClass().getMethod("setActive", Boolean.class).invoke(entity, true);
                }
            } catch (ReflectiveOperationException e) {
                // a record without an active flag
            }
            return entity;
        }

        @SuppressWarnings("unchecked")
        private static <T> List<T> stored(Class<?> type) {
            synchronized (STORE) {
                return (List<T>) new ArrayList<>(STORE.stream().filter(type::isInstance).toList());
            }
        }

        private static IntuitEntity find(IEntity entity) {
            String id = ((IntuitEntity) entity).getId();
            if (entity instanceof CompanyInfo) {
                // the company's information is read by the company's id: the company holds one
                List<IntuitEntity> kept = stored(CompanyInfo.class);
                return kept.isEmpty() ? null : kept.get(kept.size() - 1);
            }
            for (IntuitEntity kept : StoreDataService.<IntuitEntity>stored(entity.getClass())) {
                if (kept.getId().equals(id)) {
                    return kept;
                }
            }
            return null;
        }

        /** The value of the entity's property as the query names it, e.g. DisplayName or displayName. */
        private static Object property(IEntity entity, String name) {
            for (Method getter : entity.getClass().getMethods()) {
                if (getter.getParameterCount() == 0 && getter.getName().equalsIgnoreCase("get" + name)) {
                    try {
                        return getter.invoke(entity);
                    } catch (ReflectiveOperationException e) {
                        return null;
                    }
                }
            }
            return null;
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
