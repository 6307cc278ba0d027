/*
 * Wraps a XeroPartnerConnection, created on first use, for OAuth token handling and XML calls to
 * Xero endpoints. The token methods turn XeroApiException into ExceptionMainFree. After getting or
 * refreshing a token, they save the token, its secret and the session handle into system
 * properties through storeAccessToken. get, getWhere, put and post marshal request objects to XML
 * with JiBX, send them through the connection, and unmarshal the reply into ResponseType. A reply
 * with no XML becomes a XeroApiException carrying the response's code and error, and these methods
 * pass it on to the caller.
 */
package com.peldatec.eve.modules.logic.integration;

import com.peldatec.eve.modules.logic.setup.LogicSysProperties;
import com.dortevia.integration.xero.XeroApiException;
import com.dortevia.integration.xero.XeroEndPoints;
import com.dortevia.integration.xero.XeroPartnerConnection;
import com.dortevia.integration.xero.objects.ResponseObject;
import com.dortevia.integration.xero.objects.ResponseType;
import com.dortevia.integration.xero.objects.XeroResponseObject;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;

import java.io.StringReader;
import java.io.StringWriter;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jibx.runtime.BindingDirectory;
import org.jibx.runtime.IBindingFactory;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class XeroConnectionDriver {
	private static final Logger LOGGER = FBLogger.getLogger(XeroConnectionDriver.class);

	private XeroPartnerConnection partnerConnection;

	@Autowired
	private LogicSysProperties logicSysProperties;

	public XeroPartnerConnection getPartnerConnection() {
		if (partnerConnection == null) partnerConnection = new XeroPartnerConnection();
		return partnerConnection;
	}

	public LogicSysProperties getLogicSysProperties() {
		// Unlike the partner connection, this has no fallback, so it returns null when injection
		// has not set the field.
		return logicSysProperties;
	}

	public String createRequestToken() {
		try {
			return getPartnerConnection().createRequestToken();
		}
		catch (XeroApiException e) {
			// The original exception rides in the message arguments next to its message text.
			throw new ExceptionMainFree(CodeObjectConst.UNKNOWN, CodeErrorConst.FREE_MESSAGE, new Object[] { e.getMessage(), e });
		}
	}

	public XeroResponseObject getAccessToken(String code) {
		try {
			final ResponseObject responseObject = getPartnerConnection().getAccessToken(code);
			// Tokens are stored before the response is wrapped for the caller, so the stored
			// properties are already updated when it returns.
			storeAccessToken(responseObject);
			return XeroResponseObject.of(responseObject);
		}
		catch (XeroApiException e) {
			throw new ExceptionMainFree(CodeObjectConst.UNKNOWN, CodeErrorConst.FREE_MESSAGE, new Object[] { e.getMessage(), e });
		}
	}

	public void
	refreshAccessToken() {
		try {
			final ResponseObject responseObject = getPartnerConnection().refreshAccessToken();
			// The new token set overwrites the same three properties that getAccessToken writes.
			storeAccessToken(responseObject);
		}
		catch (XeroApiException e) {
			throw new ExceptionMainFree(CodeObjectConst.UNKNOWN, CodeErrorConst.FREE_MESSAGE, new Object[] { e.getMessage(), e });
		}
	}

	public ResponseType get(XeroEndPoints endPoint) throws XeroApiException {
		// Delegates with a null id.
		return get(endPoint, null);
	}

	public ResponseType get(XeroEndPoints endPoint, String id) throws XeroApiException {
		// The null third argument means no where clause, in contrast to getWhere. A reply whose
		// XML is null counts as failure.
		final ResponseObject responseObject = getPartnerConnection().getFromXero(endPoint.toString(), id, null);
		if (responseObject.getXml() == null)
			throw new XeroApiException(responseObject.getCode(), responseObject.getError());
		return unmarshallResponse(responseObject.getXml(), ResponseType.class);
	}

	public ResponseType getWhere(XeroEndPoints endPoint, String filter, String value) throws XeroApiException {
		// Builds the clause as filter=="value". For example, filter Status and value ACTIVE give
		// Status=="ACTIVE". The id is passed as null.
		final String whereClause = filter + "==\"" + value + "\"";
		final ResponseObject responseObject = getPartnerConnection().getFromXero(endPoint.toString(), null, whereClause);

		if (responseObject.getXml() == null)
			throw new XeroApiException(responseObject.getCode(), responseObject.getError());
		return unmarshallResponse(responseObject.getXml(), ResponseType.class);
	}

	public ResponseType put(XeroEndPoints endPoint, Object object) throws XeroApiException {
		// Converts the enum with toString and uses the String overload, which is the only form
		// post accepts.
		return put(endPoint.toString(), object);
	}

	public ResponseType put(String endPoint, Object object) throws XeroApiException {
		final String contents = marshallRequest(object);
		final ResponseObject responseObject = getPartnerConnection().putToXero(endPoint, contents);
		if (responseObject.getXml() == null)
			throw new XeroApiException(responseObject.getCode(), responseObject.getError());
		return unmarshallResponse(responseObject.getXml(), ResponseType.class);
	}

	public ResponseType post(String endPoint, Object object) throws XeroApiException {
		final String contents = marshallRequest(object);
		final ResponseObject responseObject = getPartnerConnection().postToXero(endPoint, contents);
		if (responseObject.getXml() == null)
			throw new XeroApiException(responseObject.getCode(), responseObject.getError());
		return unmarshallResponse(responseObject.getXml(), ResponseType.class);
	}

	private <T> String marshallRequest(T object) {
		try {
			// The binding factory is chosen by the object's runtime class, so the object must be a
			// JiBX-bound class; a null object fails at getClass. The document is written with
			// UTF-8 encoding.
			IBindingFactory jc = BindingDirectory.getFactory(object.getClass());
			IMarshallingContext marshaller = jc.createMarshallingContext();
			StringWriter writer = new StringWriter();
			marshaller.marshalDocument(object, "UTF-8", null, writer);
			return writer.toString();
		}
		catch (JiBXException e) {
			LOGGER.log(Level.ERROR, "Error marshalling request object " + object.getClass(), e);
			throw new ExceptionMainFree(CodeObjectConst.XML, CodeErrorConst.XML_PARSING, e, new Object[] { e.getMessage() });
		}
	}

	private <T> T unmarshallResponse(String responseBody, Class<T> clazz) {
		try {
			IBindingFactory jc = BindingDirectory.getFactory(clazz);
			IUnmarshallingContext unmarshaller = jc.createUnmarshallingContext();
			// The cast is unchecked, so the root element's binding decides the actual type
			// returned.
			return (T) unmarshaller.unmarshalDocument(new StringReader(responseBody));
		}
		catch (JiBXException e) {
			// The whole response body is logged to help trace the parse failure.
			LOGGER.log(Level.ERROR, "Error unmarshalling response: " + responseBody, e);
			throw new ExceptionMainFree(CodeObjectConst.XML, CodeErrorConst.XML_PARSING, e, new Object[] { e.getMessage() });
		}
	}

	private void storeAccessToken(ResponseObject responseObject) {
		// These literal property names are the keys under which the Xero session is kept.
		getLogicSysProperties().setProperty("XeroAccessToken", responseObject.getOauth_token());
		getLogicSysProperties().setProperty("XeroAccessTokenSecret", responseObject.getOauth_token_secret());
		getLogicSysProperties().setProperty("XeroOrgSession", responseObject.getOauth_session_handle());
	}

}
