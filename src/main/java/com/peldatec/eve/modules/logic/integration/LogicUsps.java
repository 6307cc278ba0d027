/*
 * Validates a stored address against the USPS Addresses API and returns the address USPS reports
 * as a new object, leaving the input untouched. validateAddress checks street and state, obtains a
 * bearer token through handleOauthExpiration, splits the zip, sends a GET and converts the reply
 * in buildResponseAddress. The token, its expiration and the client credentials are kept in
 * company system properties, with the token and credentials stored encrypted. A fresh token is
 * requested and saved whenever the stored one is empty or past its expiration. Failures reported
 * by USPS surface as ExceptionMainFree carrying the USPS message.
 */
package com.peldatec.eve.modules.logic.integration;

import com.peldatec.common.CacheListType;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.logic.accounts.LogicAddress;
import com.peldatec.eve.modules.logic.setup.LogicSysProperties;
import com.peldatec.security.Encryptor;
import com.peldatec.util.DateUtil;
import com.peldatec.util.URLConst;
import com.peldatec.util.Util;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.accounts.CountryFpo;
import com.dortevia.fbdata.accounts.StateFpo;
import com.dortevia.integration.usps.UspsAddressResponse;
import com.dortevia.integration.usps.UspsErrorResponse;
import com.dortevia.integration.usps.UspsOauthRequest;
import com.dortevia.integration.usps.UspsOauthResponse;
import com.dortevia.sdk.constants.CountryConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;

import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClient;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestClientResponseException;

@Service
public class LogicUsps extends ImplController {

	/**
	 * Takes the first five-digit run, then any non-digits, then an optional four-digit run:
	 * "12345-6789" and "123456789" give ("12345", "6789"), and "12345" gives ("12345", null).
	 */
	private static final Pattern ZIP_REGEX = Pattern.compile("(\\d{5})\\D*(\\d{4})?");

	@Autowired
	private LogicAddress logicAddress;

	/**
	 * Used only to persist a refreshed token and the credentials.
	 */
	@Autowired
	private LogicSysProperties logicSysProperties;


	public LogicAddress getLogicAddress() {
		return logicAddress;
	}

	/**
	 * Validates an address using the USPS Addresses API.
	 *
	 * @param address Address to validate (does not modify this fpo)
	 * @return The USPS-validated address that was found if successful.
	 */
	public AddressFpo validateAddress(AddressFpo address) {
		if(Util.isEmpty(address.getStreet())) {
			throw new ExceptionMainFree(CodeObjectConst.USPS, CodeErrorConst.FREE_MESSAGE, "Cannot validate address without a street.");
		}
		// Check if we have a valid state (requires a real state)
		StateFpo state = CacheListType.STATE.getFbData(address.getStateId());
		// The state id is resolved through the state cache, and that state's code is what USPS
		// receives.
		if(state == null) {
			throw new ExceptionMainFree(CodeObjectConst.USPS, CodeErrorConst.FREE_MESSAGE, "Cannot validate address without a state.");
		}

		// Handle any necessary re-authentication.
		String oauthToken = handleOauthExpiration();
		if(Util.isEmpty(oauthToken)) {
			throw new ExceptionMainFree(CodeObjectConst.USPS, CodeErrorConst.FREE_MESSAGE, "You are currently not integrated with USPS.");
		}

		// Zip parts that are missing or blank are left out of the query through optionalParam, as
		// a blank city is.
		Pair<String, String> zipPair = parseZip(address.getZip());
		String zip5 = zipPair.getLeft();
		String zip4 = zipPair.getRight();
		try {
			// Only RestClientResponseException, thrown for error status codes, is handled below;
			// other client failures propagate unchanged.
			UspsAddressResponse uspsAddress = RestClient.create(URLConst.EXT_USPS_API.getUrl()).get()
					.uri(uriBuilder -> uriBuilder
							.path("/addresses/v3/address")
							.queryParam("streetAddress", address.getStreet())
							.queryParamIfPresent("city", optionalParam(address.getCity()))
							.queryParam("state", state.getCode())
							.queryParamIfPresent("ZIPCode", optionalParam(zip5))
							.queryParamIfPresent("ZIPPlus4", optionalParam(zip4))
							.build())
					.header("Authorization", "Bearer " + oauthToken)
					.retrieve()
					.body(UspsAddressResponse.class);
			return buildResponseAddress(uspsAddress.address());
		} catch(RestClientResponseException e) {
			// Falls back to the raw body when it does not parse as a USPS error response.
			UspsErrorResponse response;
			try {
				response = e.getResponseBodyAs(UspsErrorResponse.class);
			} catch(RestClientException parseError) {
				response = null;
			}
			// The message from the parsed error body, or else the raw body text, is logged with
			// the status code and shown to the user.
			String uspsMessage = response != null && response.error() != null ? response.error().message() : e.getResponseBodyAsString();
			String message = "Unexpected status code from USPS: " + e.getStatusCode().value() + "\nMessage: " + uspsMessage;
			FBLogger.error(message);
			throw new ExceptionMainFree(CodeObjectConst.USPS, CodeErrorConst.FREE_MESSAGE, "USPS Response: " + uspsMessage);
		}
	}

	/**
	 * Parse the stored zip into usps-compatible zip5 and zip4 fields
	 * @param zip Zip from customer address
	 * @return Pair of (zip5,zip4)
	 */
	private static Pair<String, String> parseZip(String zip) {
		// A null zip or a zip with no five-digit run gives (null, null), and both zip
		// query parameters are then left out.
		Matcher matcher = ZIP_REGEX.matcher(zip == null ? "" : zip.trim());
		if(matcher.find()) {
			return Pair.of(matcher.group(1), matcher.group(2));
		}
		return Pair.of(null, null);
	}

	/**
	 * Null or blank values become empty, so queryParamIfPresent omits the parameter instead of
	 * sending an empty one.
	 */
	private static Optional<String> optionalParam(String value) {
		return Optional.ofNullable(value).filter(x -> !x.isBlank());
	}

	/**
	 * Check if we need to re-authenticate using oauth, and if so, authenticate using the saved
	 * client id / client secret and return the valid oauth token.
	 */
	private synchronized String handleOauthExpiration() {
		// The method is synchronized so that concurrent validations do not each request and save a
		// new token.
		Encryptor encryptor = Encryptor.getInstance();

		String oauthToken = encryptor.decrypt(SystemPropertyConst.COMPANY_USPS_OAUTH.getString());
		// Only a parsable expiration earlier than now counts as expired; a missing or unparsable
		// expiration keeps a non-empty token in use.
		boolean expired = DateUtil.tryParseDate(Util.DATE_ZULU_TIME_FORMATTER, SystemPropertyConst.COMPANY_USPS_OAUTH_EXPIRATION.getString())
				.filter(expiration -> expiration.toInstant().isBefore(Instant.now())).isPresent();
		if(Util.isEmpty(oauthToken) || expired) {
			// Refreshing reads the saved client id and secret, and the new token is saved and then
			// returned directly rather than read back from the properties.
			String clientId = encryptor.decrypt(SystemPropertyConst.COMPANY_USPS_CLIENT_ID.getString());
			String clientSecret = encryptor.decrypt(SystemPropertyConst.COMPANY_USPS_CLIENT_SECRET.getString());
			UspsOauthResponse oauth = sendOauthRequest(clientId, clientSecret);
			saveOauth(oauth, clientId, clientSecret);
			oauthToken = oauth.accessToken();
		}

		return oauthToken;
	}

	private UspsOauthResponse sendOauthRequest(String clientId, String clientSecret) {
		try {
			return RestClient.create(URLConst.EXT_USPS_OAUTH.getUrl())
					.post()
					.header("Content-Type", "application/json")
					.body(new UspsOauthRequest(clientId, clientSecret))
					.retrieve()
					.body(UspsOauthResponse.class);
		} catch(RestClientResponseException e) {
			// The USPS error body is logged and appended to the user message.
			String body = e.getResponseBodyAsString();
			FBLogger.error(body);
			throw new ExceptionMainFree(CodeObjectConst.USPS, CodeErrorConst.FREE_MESSAGE, "Unable to obtain USPS OAuth token.\n" + body);
		}
	}

	private void saveOauth(UspsOauthResponse oauth, String clientId, String clientSecret) {
		Encryptor encryptor = Encryptor.getInstance();
		// Token, client id and secret are encrypted before saving, and the expiration is stored
		// exactly as USPS returned it; handleOauthExpiration later parses that string.
		logicSysProperties.setProperties(Map.ofEntries(
				Map.entry(SystemPropertyConst.COMPANY_USPS_OAUTH.getName(), encryptor.encrypt(oauth.accessToken())),
				Map.entry(SystemPropertyConst.COMPANY_USPS_CLIENT_ID.getName(), encryptor.encrypt(clientId)),
				Map.entry(SystemPropertyConst.COMPANY_USPS_CLIENT_SECRET.getName(), encryptor.encrypt(clientSecret)),
				Map.entry(SystemPropertyConst.COMPANY_USPS_OAUTH_EXPIRATION.getName(), oauth.expirationDate())
		), false, false);
	}

	private AddressFpo buildResponseAddress(UspsAddressResponse.UspsAddress addressResponse) {
		AddressFpo address = new AddressFpo();

		// The secondary address goes on its own line, so "100 MAIN ST" and "APT 2" become "100
		// MAIN ST\nAPT 2"; with no street line the secondary stands alone.
		StringBuilder street = new StringBuilder();
		if (!Util.isEmpty(addressResponse.streetAddress())) {
			street.append(addressResponse.streetAddress());
		}
		if (!Util.isEmpty(addressResponse.secondaryAddress())) {
			if (street.length() > 0) {
				street.append("\n");
			}
			street.append(addressResponse.secondaryAddress());
		}
		address.setStreet(street.toString());

		address.setCity(addressResponse.city());
		// The state is matched by its code in the repository, and the country is always set to the
		// United States.
		StateFpo state = getStateRepository().findByCode(addressResponse.state());
		address.setState(state);
		// A missing ZIP+4 in the response gives the five-digit zip alone.
		address.setZip(Util.isEmpty(addressResponse.ZIPPlus4()) ? addressResponse.ZIPCode() : addressResponse.ZIPCode() + "-" + addressResponse.ZIPPlus4());
		CountryFpo country = getCountryRepository().findById(CountryConst.US.getId());
		address.setCountry(country);
		return address;
	}
}
