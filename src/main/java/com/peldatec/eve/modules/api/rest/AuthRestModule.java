/*
 * Logs remote applications in and out over REST. A login first checks the application by name and
 * key (an unknown name is stored as a pending, unauthorised application) and then encodes the
 * password if the request sent it plain. It then builds a USER_AUTHENTICATE_USER command event
 * carrying the credentials and a fresh ApiSession with a new ticket, and passes that event
 * straight to UserModule.handleEvent. Only a non-exception reply whose loginResults is true yields
 * a LoginResponse with the ticket, user details and installed version. Logout finds the ticket in
 * the body or the bearer header, checks it against the caller's address and removes the session
 * with Eve.removeApiSession.
 */
package com.peldatec.eve.modules.api.rest;

import com.peldatec.common.MethodConst;
import com.peldatec.common.versioning.Versioning;
import com.peldatec.eve.Eve;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventImpl;
import com.peldatec.eve.event.EventLocation;
import com.peldatec.eve.modules.UserModule;
import com.peldatec.eve.modules.api.RestModule;
import com.peldatec.eve.security.ApiSession;
import com.peldatec.eve.security.UserCredentials;
import com.peldatec.eve.security.UserCredentialsImpl;
import com.peldatec.security.Password;
import com.peldatec.util.FbiMessage;
import com.peldatec.util.GsonParser;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Util;
import com.dortevia.fbdata.general.IntegratedAppFpo;
import com.dortevia.fbo.impl.message.request.LoginRequest;
import com.dortevia.fbo.impl.message.request.RequestBaseImpl;
import com.dortevia.fbo.impl.message.response.LoginResponseImpl;
import com.dortevia.fbo.message.response.LoginResponse;
import com.dortevia.sdk.constants.IntegratedApplicationStatusConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.logging.FBLogger;
import com.google.gson.Gson;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import javax.mail.MessagingException;
import jakarta.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Provides a REST API for handling communication with remote
 * applications.
 */
@RequestMapping("/")
@Controller
public class AuthRestModule extends RestModule {

	// Source of the unpredictable part of each ticket.
	private static final SecureRandom TICKET_RANDOM = new SecureRandom();
	
	/**
	 * The login event is handed to this module synchronously, so its reply is available at once.
	 */
	@Autowired
	private UserModule userModule;
	

	// PUBLIC: REST METHOD

	@RequestMapping(value = "/login", method = RequestMethod.POST, consumes = "application/json", produces = "application/json")
	public @ResponseBody
	String login(HttpServletRequest servletRequest, @RequestBody String request) {
		// The JSON body is mapped onto LoginRequest; the application fields and credentials are
		// all read from it.
		LoginRequest loginRequest = GsonParser.GSON.fromJson(request, LoginRequest.class);

		// The application check runs before any credential check, and its failure code is
		// serialized on its own, not inside a LoginResponse.
		FbiMessage errorCode = checkIA(loginRequest.getAppName(), loginRequest.getAppDescription(), loginRequest.getAppId());
		if (errorCode != FbiMessage.SUCCESS)
			return GsonParser.GSON.toJson(errorCode);

		LoginResponse rslt = new LoginResponseImpl();

		String passwd = loginRequest.getPassword();
		// Passwords not flagged as encrypted are encoded here, so UserModule always receives the
		// encoded form.
		if (!loginRequest.isPasswordEncrypted()) {
			try {
				passwd = new String(Password.encode(loginRequest.getPassword()), Util.CHARSET_UTF8);
			} catch (IOException | NoSuchAlgorithmException | MessagingException e) {
				FBLogger.error(e.getMessage(), e);
				// An encoding failure is reported as a bad login carrying the exception's message.
				rslt.setStatusCode(FbiMessage.LOGIN_BAD_LOGIN.getId());
				rslt.setStatusMessage(e.getMessage());
				return GsonParser.GSON.toJson(rslt);
			}
		}

		// The source names the temporary server's moduleCommander, and the destination is the
		// user-authentication method on this server.
		EventLocation src = new EventLocation(getTempServer(), "moduleCommander", "verifyRegistration");
		EventLocation dest = new EventLocation(getServerName(), MethodConst.USER_AUTHENTICATE_USER);

		EVEvent requestEvent = new EVEventImpl(src, dest, MSG_COMMAND, NORMAL);

		UserCredentials userCred = new UserCredentialsImpl(loginRequest.getUsername(), passwd);
		userCred.addCredentialsToEvent(requestEvent);

		// Create the ApiSession for the given request, so that the UserModule
		// can validate it.
		ApiSession apiSession = new ApiSession();
		apiSession.setIpAddress(servletRequest.getRemoteAddr());
		// The ticket is made before authentication, so even a rejected login generates one, but it
		// is returned only on success.
		apiSession.setTicket(getNewTicket(loginRequest.getAppName()));
		apiSession.setLastAccess(System.currentTimeMillis());
		apiSession.setUserCredentials(userCred);
		apiSession.setClient(loginRequest.getAppName());

		// The session and client type travel inside the event so UserModule can validate them.
		requestEvent.addObject(KeyConst.API_SESSION, apiSession);
		requestEvent.add(KeyConst.CLIENT_TYPE, loginRequest.getAppName());

		// Send to the user module for validation.
		EVEvent responseEvent = userModule.handleEvent(requestEvent);

		// An exception reply becomes a bad login whose message comes from retrieveErrorMessage.
		if (responseEvent.isMessageException()) {
			String errorMessage = retrieveErrorMessage(responseEvent);

			rslt.setStatusCode(FbiMessage.LOGIN_BAD_LOGIN.getId());
			rslt.setStatusMessage(errorMessage);
			return GsonParser.GSON.toJson(rslt);
		}

		// A normal reply with loginResults false is still a bad login, carrying the reply's own
		// message.
		if (!responseEvent.getBoolean("loginResults")) {
			rslt.setStatusCode(FbiMessage.LOGIN_BAD_LOGIN.getId());
			rslt.setStatusMessage(responseEvent.getString(KeyConst.MESSAGE));
			return GsonParser.GSON.toJson(rslt);
		}

		rslt.setModuleAccessList(new ArrayList<String>(responseEvent.getList(KeyConst.MODULE_ACCESS, String.class)));
		rslt.setUserFullName(responseEvent.getString(KeyConst.FULL_NAME));
		rslt.setServerVersion((new Versioning()).getInstalledVersion());
		rslt.setTicketKey(apiSession.getTicket());
		rslt.setUserId(responseEvent.getInt("userid"));
		// The session ID is the user name and remote address, e.g. user u from address a gives
		// "u@a".
		rslt.setSessionId(userCred.getUsername() + '@' + apiSession.getIpAddress());

		Gson gson = new Gson();

		return gson.toJson(rslt);
	}

	@RequestMapping(value = "/logout", method = RequestMethod.POST, produces = "application/json")
	public @ResponseBody
	String logout(HttpServletRequest servletRequest, @RequestBody(required = false) String request) {
		// A request without a body parses to null, which sends the ticket lookup to the
		// Authorization header.
		RequestBaseImpl logoutRequest = GsonParser.GSON.fromJson(request, RequestBaseImpl.class);
		// The desktop client sends no body; its ticket comes as the bearer token.
		String authorization = servletRequest.getHeader("Authorization");
		// The body's ticketKey wins when a body is present; otherwise a "Bearer " prefix is
		// stripped from the header, and with neither the ticket is null.
		String ticket = logoutRequest != null ? logoutRequest.getTicketKey() : authorization == null ? null : authorization.replaceFirst("^Bearer ", "");

		try {
			// The session is removed only when the ticket check passes; a failed check is logged
			// and skipped.
			checkTicket(servletRequest.getRemoteAddr(), ticket);
			Eve.removeApiSession(ticket);
		} catch (FbiException e) {
			FBLogger.error(e.getMessage(), e);
		}

		// The same message is returned whether or not a session was removed.
		return GsonParser.GSON.toJson("Logout successful.");
	}

	// PRIVATE: HELPERS

	private FbiMessage checkIA(String appName, String appDescription, String appKey) {
		// Applications are looked up by name, so the name is the identity and the key is checked
		// against it.
		IntegratedAppFpo integratedAppFpo = getIntegratedAppRepository().findByName(appName);
		if (integratedAppFpo == null) {
			integratedAppFpo = new IntegratedAppFpo();
			integratedAppFpo.setName(appName);
			integratedAppFpo.setDescription(appDescription);
			integratedAppFpo.setAppKey(appKey);
			integratedAppFpo.setLastActivity(new Date());
			integratedAppFpo.setStatusId(IntegratedApplicationStatusConst.PENDING.getId());
			integratedAppFpo.setAuthorized(false);
			getIntegratedAppRepository().save(integratedAppFpo);

			// The first login of a new application always fails with LOGIN_NEW_IA until the stored
			// record is accepted.
			return FbiMessage.LOGIN_NEW_IA;
		} else {
			// The key comparison ignores case; a mismatch returns before last activity is touched.
			if (!integratedAppFpo.getAppKey().equalsIgnoreCase(appKey))
				return FbiMessage.LOGIN_BAD_IA_KEY;

			// Last activity is saved for every matching key, approved or not.
			integratedAppFpo.setLastActivity(new Date());
			getIntegratedAppRepository().save(integratedAppFpo);

			// Only the ACCEPTED status passes; any other status, including pending, gives
			// LOGIN_IA_NOT_APPROVED.
			if (integratedAppFpo.getStatusId() == IntegratedApplicationStatusConst.ACCEPTED.getId())
				return FbiMessage.SUCCESS;
			else
				return FbiMessage.LOGIN_IA_NOT_APPROVED;
		}
	}

	private String getNewTicket(String client) {
		// The pre-ticket joins the client name, a fixed literal, the current time to the second
		// and the hex of a random long, so two logins within the same second still differ.
		String preTicket = (client + "1337" +
		                FastDateFormat.getInstance("yyyyMMddHHmmss").format(Calendar.getInstance().getTime())
		                + Long.toHexString(TICKET_RANDOM.nextLong()));

		String encodedTicket;

		try {
			encodedTicket = new String(Password.encode(preTicket), Util.CHARSET_UTF8);
		} catch (IOException | NoSuchAlgorithmException | MessagingException ignore) {
			// If encoding throws, the unencoded pre-ticket is returned as the ticket.
			encodedTicket = preTicket;
		}

		return encodedTicket;
	}
}
