package com.peldatec.util;

/**
 * Addresses of the web services and pages that the program reaches outside this server: the
 * maker's licence, activation, subscription, update, patch, plugin, upload, support and payment
 * services, payment processors, carriers' tracking pages and the USPS and Avalara services.
 * <p>
 * Every address is the path of its constant below one base address, the server setting
 * {@value #BASE_URL_KEY} in eve.properties; without that setting the base is
 * {@value #DEFAULT_BASE_URL}, a service on this machine. A path may hold placeholders {0}, {1}
 * ..., which {@link #getUrl(String...)} fills in.
 */
public enum URLConst {
    // Maker's licence, activation and subscription services
    FB_ACTIVATE_AUTO("/activation/auto"),
    FB_ACTIVATE_SDK("/activation/sdk"),
    FB_CHECK_LICENSE_KEY("/license/check"),
    FB_LICENSE_CONTRACT_STATUS("/license/contract-status"),
    FB_FEATURE_CHECK("/license/feature-check"),
    FB_FEATURE_DATA("/license/feature-data"),
    FB_SUBSCRIPTION_CHECK("/subscription/check"),
    FB_REGISTER_COMPANY("/register/company"),

    // Maker's update, patch and plugin services
    FB_AVAILABLE_VERSIONS("/updates/versions"),
    FB_UPDATE_FISHBOWL("/updates/download"),
    FB_MANUAL_DOWNLOAD_AND_RELEASE_NOTES("/updates/release-notes"),
    FB_PATCH_CHECK("/updates/patch-check"),
    FB_PATCH_DOWNLOAD("/updates/patch"),
    FB_PLUGIN_UPDATES("/updates/plugins"),

    // Maker's support services and help pages
    FB_SUPPORT_LOGIN("/support/login"),
    FB_QUERY_LOG("/support/query-log"),
    FB_UPLOAD("/support/upload"),
    CHAT_URL("/support/chat"),
    FB_WIKI_BASE("/help/"),
    FB_WIKI_CONNECTION_TROUBLESHOOTING("/help/Connection_Troubleshooting"),
    FB_WIKI_PAYMENT_GATEWAY_API_KEYS("/help/Payment_Gateway_API_Keys"),

    // Maker's payment services and pages
    FB_FISHBOWL_PAYMENTS_ENROLL("/payments/enroll"),
    FB_FISHBOWL_PAYMENTS_ENROLL_MERCHANT("/payments/enroll/merchant"),
    FB_FISHBOWL_PAYMENTS_ACCOUNT_STATUS("/payments/account/{0}/status"),
    FB_FISHBOWL_PAYMENTS_LOGIN("/payments/login"),
    FB_FISHBOWL_PAYMENTS_CREDIT_CARD_PANEL("/payments/credit-card"),
    FB_FISHBOWL_PAY_STAX_ENROLL_MERCHANT("/payments/stax/enroll/merchant"),
    FB_FISHBOWL_PAY_STAX_ACCOUNT_STATUS("/payments/stax/account/{0}/status"),
    FB_FISHBOWL_PAY_STAX_CREDIT_CARD_PANEL("/payments/stax/credit-card"),
    FB_PINCH_PAYMENTS_CREDIT_CARD_PANEL("/payments/pinch/credit-card"),
    FB_RUN_PAYMENTS_CREDIT_CARD_PANEL("/payments/run/credit-card"),
    FB_RUN_PAYMENTS_ACH_PANEL("/payments/run/ach"),
    FB_INTUIT_PAYMENTS("/payments/intuit/signup"),
    FB_MS_AN("/payments/authorize-net/signup"),
    FB_MS_QB("/payments/qb-merchant-services/signup"),

    // Payment processors' services and pages
    EXT_STAX_PAY_SIGNUP("/ext/stax/signup"),
    EXT_STAX_PAY_ENROLL_FISHBOWL("/ext/stax/enroll"),
    EXT_STAX_PAY_CHARGE("/ext/stax/charge"),
    EXT_STAX_PAY_CUSTOMER("/ext/stax/customer"),
    EXT_STAX_PAY_TRANSACTION("/ext/stax/transaction"),
    EXT_STAX_PAY_REFUND("/ext/stax/transaction/{0}/refund"),
    EXT_STAX_PAY_VOID("/ext/stax/transaction/{0}/void"),
    EXT_STAX_PAY_VOID_OR_REFUND("/ext/stax/transaction/{0}/void-or-refund"),
    EXT_STAX_PAY_INVOICE("/ext/stax/invoice"),
    EXT_STAX_PAY_NOW_LINK("/ext/stax/pay/{0}"),
    EXT_PINCH_PAYMENTS_SIGNUP("/ext/pinch/signup"),
    EXT_PINCH_PAYMENTS_API("/ext/pinch/api"),
    EXT_PINCH_PAYMENTS_TOKEN("/ext/pinch/connect/token"),
    EXT_INTUIT_PAYMENTS("/ext/intuit-payments"),
    EXT_INTUIT_PAYMENTS_API("/ext/intuit/quickbooks/v4/payments/"),
    EXT_MS_AN("/ext/authorize-net"),
    EXT_MS_AN_API("/ext/authorize-net/api"),
    EXT_MS_QB("/ext/qb-merchant-services"),
    EXT_MS_QB_APP_GATEWAY("/ext/qb-merchant-services/j/AppGateway"),
    EXT_MS_QB_APP_GATEWAY_TEST("/ext/qb-merchant-services/ptc/j/AppGateway"),

    // Carriers' tracking pages
    EXT_TRACKING_UPS("/ext/tracking/ups"),
    EXT_TRACKING_FEDEX("/ext/tracking/fedex"),
    EXT_TRACKING_USPS("/ext/tracking/usps"),

    // Carriers' and tax services' web services: USPS (addresses, and its OAuth token service on
    // a host of its own) and Avalara AvaTax (production and sandbox environments)
    EXT_USPS_API("/ext/usps/api"),
    EXT_USPS_OAUTH("/ext/usps/oauth2/v3/token"),
    EXT_AVALARA("/ext/avalara"),
    EXT_AVALARA_SANDBOX("/ext/avalara-sandbox");

    /** Key of the base address in the server's settings file. */
    public static final String BASE_URL_KEY = "vendorServiceUrl";

    /** Base address used while the settings file has none. */
    public static final String DEFAULT_BASE_URL = "http://localhost:28190";

    private final String path;

    URLConst(String path) {
        this.path = path;
    }

    /**
     * The base address from the settings, without a trailing slash.
     */
    private static String getBaseUrl() {
        String base = ServerProperties.getProperty(BASE_URL_KEY, DEFAULT_BASE_URL).trim();
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base;
    }

    /**
     * The full address, with the placeholders {0}, {1} ... filled in from the values in order,
     * e.g. EXT_STAX_PAY_VOID with "42" gives .../ext/stax/transaction/42/void. A placeholder
     * without a value is left out.
     */
    public String getUrl(String... values) {
        String url = getBaseUrl() + path;
        for (int i = 0; values != null && i < values.length; i++) {
            url = url.replace("{" + i + "}", values[i] == null ? "" : values[i]);
        }
        return url.replaceAll("\\{\\d+\\}", "");
    }

    /**
     * The page of the ACH payment panel of the payment processor in use.
     */
    public static String getRunPaymentsAchEnvironmentUrl() {
        return FB_RUN_PAYMENTS_ACH_PANEL.getUrl();
    }

    /**
     * The full address, as {@link #getUrl(String...)} gives it without values.
     */
    @Override
    public String toString() {
        return getUrl();
    }
}
