/*
 * Stand-in for com.dortevia.qb.NexusConnectionManager, the connection of the QuickBooks desktop
 * connector library, which no registry serves. The connector talks to QuickBooks desktop running on
 * the same machine; that host program cannot be had here, so this stand-in plays the company file
 * itself: it opens a company file that exists on disk, keeps the records the program adds to it
 * (for as long as the server runs) and answers each request of a message from what it keeps. An
 * add gets the record back with a new id and edit sequence (a transaction with each of its lines,
 * each with its own line id), a change updates the kept record, a query gets the kept records of
 * its type (those named, when it names some; the query of all items gets each kept item as a
 * choice naming its type), a delete drops the record. A request it cannot answer gets status
 * 3250 (not available in this version), the error the program handles for a feature QuickBooks
 * does not offer.
 */
package com.dortevia.qb;

import com.dortevia.qbfc.jibx.ListCore;
import com.dortevia.qbfc.jibx.QBXML;
import com.dortevia.qbfc.jibx.base.RequestBase;
import com.dortevia.qbfc.jibx.base.RequestIteratorBase;
import com.dortevia.qbfc.jibx.company.CompanyRet;
import com.dortevia.qbfc.jibx.preferences.PreferencesRet;
import com.dortevia.qbfc.jibx.base.ResponseBase;
import com.dortevia.qbfc.jibx.base.ResponseRetCountBase;
import com.dortevia.qbfc.jibx.txn.TxnCore;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The connection to QuickBooks desktop, answering from the records kept for the open company file.
 * The message objects are filled field by field, as the connector's XML binding fills them.
 */
public class NexusConnectionManager {

    private static final int NO_MATCH = 1;
    private static final int OBJECT_NOT_FOUND = 3120;
    private static final int NOT_SUPPORTED = 3250;

    /** The records of each company file opened, by the file's absolute path. */
    private static final Map<String, List<Object>> COMPANY_FILES = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1000);

    private QBType qbType = QBType.US;
    private List<Object> records;
    private final List<QBXML> sentMessages = Collections.synchronizedList(new ArrayList<>());

    /**
     * The regional edition of QuickBooks to talk to; set before connecting.
     */
    public void setQBType(QBType qbType) {
        this.qbType = qbType;
    }

    /**
     * Opens the company file and returns the name of the file it opened.
     *
     * @throws ExceptionMainFree when there is no such file
     */
    public String connectCompanyFilePath(String companyFilePath) {
        File file = companyFilePath == null ? null : new File(companyFilePath);
        if (file == null || !file.isFile()) {
            FBLogger.warn("QuickBooks (" + qbType.getName() + " edition) finds no company file " + companyFilePath + ".");
            throw new ExceptionMainFree(CodeObjectConst.QB_EXPORT, CodeErrorConst.COMMUNICATION,
                    "QuickBooks (" + qbType.getName() + " edition) finds no company file at this path.");
        }
        records = COMPANY_FILES.computeIfAbsent(file.getAbsolutePath(), path -> newCompanyFile(file));
        return companyFilePath;
    }

    /**
     * The records of a company file opened for the first time: its company, named as the file, and
     * its preferences with every feature (multiple currencies, sales tax, classes) off.
     */
    private static List<Object> newCompanyFile(File file) {
        List<Object> records = Collections.synchronizedList(new ArrayList<>());
        CompanyRet company = new CompanyRet();
        set(company, "companyName", file.getName().replaceFirst("\\.[^.]*$", ""));
        records.add(company);
        PreferencesRet preferences = new PreferencesRet();
        set(preferences, "multiCurrencyPreferences", new PreferencesRet.MultiCurrencyPreferences());
        records.add(preferences);
        return records;
    }

    /**
     * Answers each request of the message, in order, from the records of the open company file.
     * The message is kept (see {@link #getSentMessages()}).
     *
     * @throws ExceptionMainFree when no company file is open
     */
    public QBXML send(QBXML request) {
        if (records == null) {
            throw new ExceptionMainFree(CodeObjectConst.QB_EXPORT, CodeErrorConst.QB_NOT_CONNECTED);
        }
        sentMessages.add(request);
        List<RequestBase> parts = request.getQBXMLMsgsRq().getRequestList();
        QBXML answer = new QBXML(parts.get(0), request.getQBXMLMsgsRq().getOnError());
        List<ResponseBase> responses = get(answer, "responseList");
        // Every request is answered even after one fails, whereas QuickBooks, when the message's
        // onError is stopOnError, processes none of the requests after the first error.
        for (RequestBase part : parts) {
            String name = part.getClass().getName();
            ResponseBase response;
            try {
                response = (ResponseBase) newInstance(Class.forName(name.replaceAll("Rq$", "Rs")));
            } catch (ReflectiveOperationException | ClassCastException e) {
                response = new ResponseBase() { };
            }
            try {
                answer(part, response);
            } catch (ReflectiveOperationException e) {
                set(response, "statusCode", NOT_SUPPORTED);
            }
            set(response, "statusMessage", response.getStatusCode() == 0 ? "Status OK" : "Status " + response.getStatusCode());
            responses.add(response);
        }
        return answer;
    }

    /**
     * The messages given to {@link #send(QBXML)}, oldest first.
     */
    public List<QBXML> getSentMessages() {
        synchronized (sentMessages) {
            return new ArrayList<>(sentMessages);
        }
    }

    /** Fills the answer to one request from the kept records and changes them as it asks. */
    private void answer(RequestBase request, ResponseBase response) throws ReflectiveOperationException {
        String name = request.getClass().getName();
        Field ret = retField(response.getClass());
        if (name.endsWith("AddRq") && ret != null) {
            // Line amounts, subtotals and totals are not worked out: an added transaction keeps
            // only the amounts sent, whereas QuickBooks computes them.
            Object kept = newInstance(ret.getType());
            Object added = content(request);
            copy(added, kept);
            String id = Integer.toString(NEXT_ID.incrementAndGet());
            String now = LocalDateTime.now().withNano(0).toString();
            for (Field field : fields(kept.getClass())) {
                Object core = field.getType() == ListCore.class ? new ListCore(id + "-L", "1")
                        : field.getType() == TxnCore.class ? new TxnCore() : null;
                if (core instanceof TxnCore) {
                    set(core, "txnID", id + "-T");
                    set(core, "txnNumber", Integer.parseInt(id));
                    set(core, "editSequence", "1");
                }
                if (core != null) {
                    set(core, "timeCreated", now);
                    set(core, "timeModified", now);
                    set(kept, field.getName(), core);
                }
            }
            // a list record without a parent is known by its name as its full name
            if (has(kept, "fullName") && get(kept, "fullName") == null && has(added, "name")) {
                set(kept, "fullName", get(added, "name"));
            }
            // A list record whose name is already kept is added again, whereas QuickBooks refuses
            // a duplicate name with status 3100.
            records.add(kept);
            set(response, ret.getName(), kept);
        } else if (name.endsWith("AddRq")) {
            // an add the library has no answer type for: kept as sent, answered with its status
            records.add(content(request));
        } else if (name.endsWith("ModRq")) {
            Object change = content(request);
            // The edit sequence the change carries is not checked, whereas QuickBooks refuses a
            // change with an out-of-date edit sequence with status 3200.
            Object kept = find(ret != null ? ret.getType() : Object.class, List.of(String.valueOf(id(change))));
            if (kept == null) {
                set(response, "statusCode", OBJECT_NOT_FOUND);
            } else {
                copy(change, kept);
                Object core = has(kept, "listCore") ? get(kept, "listCore") : has(kept, "txnCore") ? get(kept, "txnCore") : null;
                if (core != null) {
                    set(core, "editSequence", Integer.toString(Integer.parseInt(get(core, "editSequence")) + 1));
                    set(core, "timeModified", LocalDateTime.now().withNano(0).toString());
                }
                if (ret != null) {
                    set(response, ret.getName(), kept);
                }
            }
        } else if (name.endsWith("QueryRq") && ret != null && ret.getType() == List.class
                && ret.getGenericType() instanceof ParameterizedType type && type.getActualTypeArguments()[0] instanceof Class<?> retType) {
            // Only names, ids and reference numbers filter the answer; other filters, such as the
            // active status, date ranges or MaxReturned, are ignored, whereas QuickBooks applies
            // them.
            List<String> named = new ArrayList<>();
            names(request, named, 0);
            List<Object> found = get(response, ret.getName());
            synchronized (records) {
                for (Object kept : records) {
                    Object answered = retType.isInstance(kept) ? kept : choice(retType, kept);
                    if (answered != null && (named.isEmpty() || named.stream().anyMatch(key -> matches(kept, key)))) {
                        found.add(answered);
                    }
                }
            }
            set(response, "statusCode", found.isEmpty() ? NO_MATCH : 0);
        } else if (name.endsWith("QueryRq") && ret != null) {
            Object kept = find(ret.getType(), null);
            set(response, ret.getName(), kept);
            set(response, "statusCode", kept == null ? NO_MATCH : 0);
        } else if (name.endsWith("DelRq")) {
            // A list record is dropped even when transactions use it, which QuickBooks refuses.
            Object kept = find(Object.class, List.of(String.valueOf(id(content(request)))));
            set(response, "statusCode", kept != null && records.remove(kept) ? 0 : OBJECT_NOT_FOUND);
        } else {
            set(response, "statusCode", NOT_SUPPORTED);
        }
        if (response instanceof ResponseRetCountBase) {
            // every record comes in the first chunk; an iterating query is told its iterator
            set(response, "iteratorRemainingCount", 0);
            if (request instanceof RequestIteratorBase) {
                set(response, "iteratorID", "{" + NEXT_ID.incrementAndGet() + "}");
            }
        }
    }

    /** The field of an answer that holds the record or the list of records. */
    private static Field retField(Class<?> type) {
        for (Field field : fields(type)) {
            if (field.getDeclaringClass() == type) {
                return field;
            }
        }
        return null;
    }

    /**
     * A record as a query of several record types answers it (the query of all items): a choice
     * that names the record's type, e.g. ITEM_OTHER_CHARGE_RET_CHOICE for an ItemOtherChargeRet;
     * null when the choice names no such type.
     */
    private static Object choice(Class<?> choiceType, Object kept) throws ReflectiveOperationException {
        String type = kept.getClass().getSimpleName().replaceAll("(?<=[a-z])(?=[A-Z])", "_").toUpperCase() + "_CHOICE";
        for (Field constant : choiceType.getFields()) {
            if (constant.getName().equals(type)) {
                Object choice = newInstance(choiceType);
                set(choice, "choiceListSelect", constant.getInt(null));
                return choice;
            }
        }
        return null;
    }

    /** What a request carries: its first field that is set and is no iterator setting. */
    private static Object content(Object request) throws ReflectiveOperationException {
        for (Field field : fields(request.getClass())) {
            if (field.getDeclaringClass() == request.getClass() && field.get(request) != null) {
                return field.get(request);
            }
        }
        throw new NoSuchFieldException(request.getClass().getName());
    }

    /** The list or transaction id a change or delete names. */
    private static Object id(Object change) {
        for (String name : new String[] {"listID", "txnID"}) {
            if (has(change, name)) {
                return get(change, name);
            }
        }
        for (String name : new String[] {"listCoreMod", "txnCoreMod"}) {
            if (has(change, name) && get(change, name) != null) {
                return id(get(change, name));
            }
        }
        return null;
    }

    private Object find(Class<?> type, Collection<String> keys) {
        synchronized (records) {
            for (Object kept : records) {
                if (type.isInstance(kept) && (keys == null || keys.stream().anyMatch(key -> matches(kept, key)))) {
                    return kept;
                }
            }
        }
        return null;
    }

    /** Whether a kept record has this id, full name or reference number. */
    private static boolean matches(Object kept, String key) {
        for (String name : new String[] {"fullName", "name", "refNumber"}) {
            if (has(kept, name) && key.equals(get(kept, name))) {
                return true;
            }
        }
        Object core = has(kept, "listCore") ? get(kept, "listCore") : has(kept, "txnCore") ? get(kept, "txnCore") : null;
        return core != null && (key.equals(has(core, "listID") ? get(core, "listID") : get(core, "txnID")));
    }

    /** Collects the names and ids a query asks for, from its filters. */
    private static void names(Object query, List<String> named, int depth) {
        if (query == null || depth > 3 || !query.getClass().getName().startsWith("com.dortevia.qbfc")) {
            return;
        }
        for (Field field : fields(query.getClass())) {
            Object value = get(query, field.getName());
            if (field.getName().matches("fullNameList|listIDList|txnIDList|refNumberList")) {
                named.addAll(get(query, field.getName()));
            } else if (value != null && !field.getType().isPrimitive() && !field.getType().isEnum()) {
                names(value, named, depth + 1);
            }
        }
    }

    /**
     * Copies each value that is set into the field of the record of the same name, or of the name
     * with Ret in place of Add or Mod (the lines of a transaction). Values of another type, and
     * the items of lists of another item type, are copied into new objects of the record's type.
     * Lines sent in a list of their own (e.g. itemLineAddList) come back one to each choice of the
     * record's choice list, in the choice's field of the list's name with Ret in place of AddList
     * (itemLineRet). Each line gets a line id when it has none.
     */
    private static void copy(Object from, Object to) throws ReflectiveOperationException {
        for (Field field : fields(from.getClass())) {
            Object value = get(from, field.getName());
            Field target = field(to.getClass(), field.getName());
            if (target == null) {
                target = field(to.getClass(), field.getName().replaceFirst("(Add|Mod)$", "Ret"));
            }
            if (target == null && value instanceof List<?> lines && has(to, "choiceList")) {
                List<Object> choices = get(to, "choiceList");
                Class<?> choiceType = (Class<?>) ((ParameterizedType) field(to.getClass(), "choiceList").getGenericType()).getActualTypeArguments()[0];
                Field line = field(choiceType, field.getName().replaceFirst("AddList$", "Ret"));
                for (int i = 0; line != null && i < lines.size(); i++) {
                    Object choice = newInstance(choiceType);
                    line.set(choice, newInstance(line.getType()));
                    copy(lines.get(i), line.get(choice));
                    lineId(line.get(choice));
                    choices.add(choice);
                }
            }
            if (value == null || target == null) {
                continue;
            }
            if (target.getGenericType().equals(field.getGenericType()) && !Modifier.isFinal(target.getModifiers())) {
                lineId(value);
                target.set(to, value);
            } else if (value instanceof List<?> items && target.getGenericType() instanceof ParameterizedType type
                    && type.getActualTypeArguments()[0] instanceof Class<?> itemType && target.get(to) instanceof List<?>) {
                List<Object> list = get(to, target.getName());
                for (Object item : items) {
                    Object converted = itemType.isInstance(item) ? item : newInstance(itemType);
                    if (converted != item) {
                        copy(item, converted);
                    }
                    lineId(converted);
                    list.add(converted);
                }
            } else if (target.getType().getName().startsWith("com.dortevia.qbfc")) {
                Object converted = newInstance(target.getType());
                copy(value, converted);
                lineId(converted);
                target.set(to, converted);
            }
        }
    }

    /** Gives a line of a transaction its id when it has none. */
    private static void lineId(Object line) {
        if (line.getClass().getName().startsWith("com.dortevia.qbfc") && has(line, "txnLineID") && get(line, "txnLineID") == null) {
            set(line, "txnLineID", NEXT_ID.incrementAndGet() + "-TL");
        }
    }

    private static Object newInstance(Class<?> type) throws ReflectiveOperationException {
        var constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    private static List<Field> fields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != null && !c.getName().startsWith("java."); c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static Field field(Class<?> type, String name) {
        for (Field field : fields(type)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        return null;
    }

    private static boolean has(Object target, String name) {
        return field(target.getClass(), name) != null;
    }

    @SuppressWarnings("unchecked")
    private static <T> T get(Object target, String name) {
        try {
            return (T) field(target.getClass(), name).get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Object target, String name, Object value) {
        try {
            field(target.getClass(), name).set(target, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
