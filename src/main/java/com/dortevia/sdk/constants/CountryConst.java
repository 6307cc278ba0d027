/*
 * Lists every country the program stores, each with a numeric id, a two-letter code and an
 * upper-case name, and offers two lookups over them. getCountryList builds a fresh list of all
 * countries except UNKNOWN, in declaration order. getConstantByCode turns a code into a constant
 * and falls back to UNKNOWN instead of null. Both methods read values() on each call and share no
 * mutable state.
 */
package com.dortevia.sdk.constants;

import java.util.ArrayList;
import java.util.List;

/**
 * The countries of the countryconst table: id, ISO 3166 alpha-2 code (stored as abbreviation) and
 * upper-case English name. UNKNOWN (id 1) stands for an address whose country is not known; the
 * United States (id 2) is the country an address without one is given.
 */
public enum CountryConst implements FBConst {
    /**
     * ZZ is a code that ISO 3166 leaves for user assignment, so it names no real country. Because
     * getConstantByCode also falls back to this constant, 'ZZ' and an unmatched code give the same
     * result.
     */
    UNKNOWN(1, "ZZ", "UNKNOWN"),
    /**
     * Ids 2 to 16 form a leading group of commonly used countries that is out of alphabetical
     * order. getCountryList keeps declaration order, so these countries come first in any list
     * built from it.
     */
    US(2, "US", "UNITED STATES"),
    CA(3, "CA", "CANADA"),
    GB(4, "GB", "UNITED KINGDOM"),
    RU(5, "RU", "RUSSIAN FEDERATION"),
    CN(6, "CN", "CHINA"),
    JP(7, "JP", "JAPAN"),
    /**
     * Some names use the inverted 'NAME, QUALIFIER' form, so KR and KP both begin with KOREA and
     * can be told apart only by code or id.
     */
    KR(8, "KR", "KOREA, REPUBLIC OF"),
    KP(9, "KP", "KOREA, DEMOCRATIC PEOPLE'S REPUBLIC OF"),
    MX(10, "MX", "MEXICO"),
    DE(11, "DE", "GERMANY"),
    ES(12, "ES", "SPAIN"),
    FR(13, "FR", "FRANCE"),
    FI(14, "FI", "FINLAND"),
    IS(15, "IS", "ICELAND"),
    AU(16, "AU", "AUSTRALIA"),
    /**
     * From here the entries run alphabetically by name, skipping the countries already placed in
     * the leading group.
     */
    AF(17, "AF", "AFGHANISTAN"),
    AX(18, "AX", "ALAND ISLANDS"),
    AL(19, "AL", "ALBANIA"),
    DZ(20, "DZ", "ALGERIA"),
    AS(21, "AS", "AMERICAN SAMOA"),
    AD(22, "AD", "ANDORRA"),
    AO(23, "AO", "ANGOLA"),
    AI(24, "AI", "ANGUILLA"),
    AQ(25, "AQ", "ANTARCTICA"),
    AG(26, "AG", "ANTIGUA AND BARBUDA"),
    AR(27, "AR", "ARGENTINA"),
    AM(28, "AM", "ARMENIA"),
    AW(29, "AW", "ARUBA"),
    AT(30, "AT", "AUSTRIA"),
    AZ(31, "AZ", "AZERBAIJAN"),
    BS(32, "BS", "BAHAMAS"),
    BH(33, "BH", "BAHRAIN"),
    BD(34, "BD", "BANGLADESH"),
    BB(35, "BB", "BARBADOS"),
    BY(36, "BY", "BELARUS"),
    BE(37, "BE", "BELGIUM"),
    BZ(38, "BZ", "BELIZE"),
    BJ(39, "BJ", "BENIN"),
    BM(40, "BM", "BERMUDA"),
    BT(41, "BT", "BHUTAN"),
    BO(42, "BO", "BOLIVIA"),
    BA(43, "BA", "BOSNIA AND HERZEGOVINA"),
    BW(44, "BW", "BOTSWANA"),
    BV(45, "BV", "BOUVET ISLAND"),
    BR(46, "BR", "BRAZIL"),
    IO(47, "IO", "BRITISH INDIAN OCEAN TERRITORY"),
    BN(48, "BN", "BRUNEI DARUSSALAM"),
    BG(49, "BG", "BULGARIA"),
    BF(50, "BF", "BURKINA FASO"),
    BI(51, "BI", "BURUNDI"),
    KH(52, "KH", "CAMBODIA"),
    CM(53, "CM", "CAMEROON"),
    CV(54, "CV", "CAPE VERDE"),
    KY(55, "KY", "CAYMAN ISLANDS"),
    CF(56, "CF", "CENTRAL AFRICAN REPUBLIC"),
    TD(57, "TD", "CHAD"),
    CL(58, "CL", "CHILE"),
    CX(59, "CX", "CHRISTMAS ISLAND"),
    CC(60, "CC", "COCOS (KEELING) ISLANDS"),
    CO(61, "CO", "COLOMBIA"),
    KM(62, "KM", "COMOROS"),
    CG(63, "CG", "CONGO"),
    CD(64, "CD", "CONGO, THE DEMOCRATIC REPUBLIC OF THE"),
    CK(65, "CK", "COOK ISLANDS"),
    CR(66, "CR", "COSTA RICA"),
    CI(67, "CI", "COTE D'IVOIRE"),
    HR(68, "HR", "CROATIA"),
    CU(69, "CU", "CUBA"),
    CY(70, "CY", "CYPRUS"),
    CZ(71, "CZ", "CZECH REPUBLIC"),
    DK(72, "DK", "DENMARK"),
    DJ(73, "DJ", "DJIBOUTI"),
    DM(74, "DM", "DOMINICA"),
    DO(75, "DO", "DOMINICAN REPUBLIC"),
    EC(76, "EC", "ECUADOR"),
    EG(77, "EG", "EGYPT"),
    SV(78, "SV", "EL SALVADOR"),
    GQ(79, "GQ", "EQUATORIAL GUINEA"),
    ER(80, "ER", "ERITREA"),
    EE(81, "EE", "ESTONIA"),
    ET(82, "ET", "ETHIOPIA"),
    FK(83, "FK", "FALKLAND ISLANDS (MALVINAS)"),
    FO(84, "FO", "FAROE ISLANDS"),
    FJ(85, "FJ", "FIJI"),
    GF(86, "GF", "FRENCH GUIANA"),
    PF(87, "PF", "FRENCH POLYNESIA"),
    TF(88, "TF", "FRENCH SOUTHERN TERRITORIES"),
    GA(89, "GA", "GABON"),
    GM(90, "GM", "GAMBIA"),
    GE(91, "GE", "GEORGIA"),
    GH(92, "GH", "GHANA"),
    GI(93, "GI", "GIBRALTAR"),
    GR(94, "GR", "GREECE"),
    GL(95, "GL", "GREENLAND"),
    GD(96, "GD", "GRENADA"),
    GP(97, "GP", "GUADELOUPE"),
    GU(98, "GU", "GUAM"),
    GT(99, "GT", "GUATEMALA"),
    GG(100, "GG", "GUERNSEY"),
    GN(101, "GN", "GUINEA"),
    GW(102, "GW", "GUINEA-BISSAU"),
    GY(103, "GY", "GUYANA"),
    HT(104, "HT", "HAITI"),
    HM(105, "HM", "HEARD ISLAND AND MCDONALD ISLANDS"),
    VA(106, "VA", "HOLY SEE (VATICAN CITY STATE)"),
    HN(107, "HN", "HONDURAS"),
    HK(108, "HK", "HONG KONG"),
    HU(109, "HU", "HUNGARY"),
    IN(110, "IN", "INDIA"),
    ID(111, "ID", "INDONESIA"),
    IR(112, "IR", "IRAN, ISLAMIC REPUBLIC OF"),
    IQ(113, "IQ", "IRAQ"),
    IE(114, "IE", "IRELAND"),
    IM(115, "IM", "ISLE OF MAN"),
    IL(116, "IL", "ISRAEL"),
    IT(117, "IT", "ITALY"),
    JM(118, "JM", "JAMAICA"),
    JE(119, "JE", "JERSEY"),
    JO(120, "JO", "JORDAN"),
    KZ(121, "KZ", "KAZAKHSTAN"),
    KE(122, "KE", "KENYA"),
    KI(123, "KI", "KIRIBATI"),
    KW(124, "KW", "KUWAIT"),
    KG(125, "KG", "KYRGYZSTAN"),
    LA(126, "LA", "LAO PEOPLE'S DEMOCRATIC REPUBLIC"),
    LV(127, "LV", "LATVIA"),
    LB(128, "LB", "LEBANON"),
    LS(129, "LS", "LESOTHO"),
    LR(130, "LR", "LIBERIA"),
    LY(131, "LY", "LIBYAN ARAB JAMAHIRIYA"),
    LI(132, "LI", "LIECHTENSTEIN"),
    LT(133, "LT", "LITHUANIA"),
    LU(134, "LU", "LUXEMBOURG"),
    MO(135, "MO", "MACAO"),
    MK(136, "MK", "MACEDONIA, THE FORMER YUGOSLAV REPUBLIC OF"),
    MG(137, "MG", "MADAGASCAR"),
    MW(138, "MW", "MALAWI"),
    MY(139, "MY", "MALAYSIA"),
    MV(140, "MV", "MALDIVES"),
    ML(141, "ML", "MALI"),
    MT(142, "MT", "MALTA"),
    MH(143, "MH", "MARSHALL ISLANDS"),
    MQ(144, "MQ", "MARTINIQUE"),
    MR(145, "MR", "MAURITANIA"),
    MU(146, "MU", "MAURITIUS"),
    YT(147, "YT", "MAYOTTE"),
    FM(148, "FM", "MICRONESIA, FEDERATED STATES OF"),
    MD(149, "MD", "MOLDOVA, REPUBLIC OF"),
    MC(150, "MC", "MONACO"),
    MN(151, "MN", "MONGOLIA"),
    MS(152, "MS", "MONTSERRAT"),
    MA(153, "MA", "MOROCCO"),
    MZ(154, "MZ", "MOZAMBIQUE"),
    MM(155, "MM", "MYANMAR"),
    NA(156, "NA", "NAMIBIA"),
    NR(157, "NR", "NAURU"),
    NP(158, "NP", "NEPAL"),
    NL(159, "NL", "NETHERLANDS"),
    AN(160, "AN", "NETHERLANDS ANTILLES"),
    NC(161, "NC", "NEW CALEDONIA"),
    NZ(162, "NZ", "NEW ZEALAND"),
    NI(163, "NI", "NICARAGUA"),
    NE(164, "NE", "NIGER"),
    NG(165, "NG", "NIGERIA"),
    NU(166, "NU", "NIUE"),
    NF(167, "NF", "NORFOLK ISLAND"),
    MP(168, "MP", "NORTHERN MARIANA ISLANDS"),
    NO(169, "NO", "NORWAY"),
    OM(170, "OM", "OMAN"),
    PK(171, "PK", "PAKISTAN"),
    PW(172, "PW", "PALAU"),
    PS(173, "PS", "PALESTINIAN TERRITORY, OCCUPIED"),
    PA(174, "PA", "PANAMA"),
    PG(175, "PG", "PAPUA NEW GUINEA"),
    PY(176, "PY", "PARAGUAY"),
    PE(177, "PE", "PERU"),
    PH(178, "PH", "PHILIPPINES"),
    PN(179, "PN", "PITCAIRN"),
    PL(180, "PL", "POLAND"),
    PT(181, "PT", "PORTUGAL"),
    PR(182, "PR", "PUERTO RICO"),
    QA(183, "QA", "QATAR"),
    RE(184, "RE", "REUNION"),
    RO(185, "RO", "ROMANIA"),
    RW(186, "RW", "RWANDA"),
    SH(187, "SH", "SAINT HELENA"),
    KN(188, "KN", "SAINT KITTS AND NEVIS"),
    LC(189, "LC", "SAINT LUCIA"),
    PM(190, "PM", "SAINT PIERRE AND MIQUELON"),
    VC(191, "VC", "SAINT VINCENT AND THE GRENADINES"),
    WS(192, "WS", "SAMOA"),
    SM(193, "SM", "SAN MARINO"),
    ST(194, "ST", "SAO TOME AND PRINCIPE"),
    SA(195, "SA", "SAUDI ARABIA"),
    SN(196, "SN", "SENEGAL"),
    CS(197, "CS", "SERBIA AND MONTENEGRO"),
    SC(198, "SC", "SEYCHELLES"),
    SL(199, "SL", "SIERRA LEONE"),
    SG(200, "SG", "SINGAPORE"),
    SK(201, "SK", "SLOVAKIA"),
    SI(202, "SI", "SLOVENIA"),
    SB(203, "SB", "SOLOMON ISLANDS"),
    SO(204, "SO", "SOMALIA"),
    ZA(205, "ZA", "SOUTH AFRICA"),
    GS(206, "GS", "SOUTH GEORGIA AND THE SOUTH SANDWICH ISLANDS"),
    LK(207, "LK", "SRI LANKA"),
    SD(208, "SD", "SUDAN"),
    SR(209, "SR", "SURINAME"),
    SJ(210, "SJ", "SVALBARD AND JAN MAYEN"),
    SZ(211, "SZ", "SWAZILAND"),
    SE(212, "SE", "SWEDEN"),
    CH(213, "CH", "SWITZERLAND"),
    SY(214, "SY", "SYRIAN ARAB REPUBLIC"),
    TW(215, "TW", "TAIWAN, PROVINCE OF CHINA"),
    TJ(216, "TJ", "TAJIKISTAN"),
    TZ(217, "TZ", "TANZANIA, UNITED REPUBLIC OF"),
    TH(218, "TH", "THAILAND"),
    TL(219, "TL", "TIMOR-LESTE"),
    TG(220, "TG", "TOGO"),
    TK(221, "TK", "TOKELAU"),
    TO(222, "TO", "TONGA"),
    TT(223, "TT", "TRINIDAD AND TOBAGO"),
    TN(224, "TN", "TUNISIA"),
    TR(225, "TR", "TURKEY"),
    TM(226, "TM", "TURKMENISTAN"),
    TC(227, "TC", "TURKS AND CAICOS ISLANDS"),
    TV(228, "TV", "TUVALU"),
    UG(229, "UG", "UGANDA"),
    UA(230, "UA", "UKRAINE"),
    AE(231, "AE", "UNITED ARAB EMIRATES"),
    UM(232, "UM", "UNITED STATES MINOR OUTLYING ISLANDS"),
    UY(233, "UY", "URUGUAY"),
    UZ(234, "UZ", "UZBEKISTAN"),
    VU(235, "VU", "VANUATU"),
    VE(236, "VE", "VENEZUELA"),
    VN(237, "VN", "VIET NAM"),
    VG(238, "VG", "VIRGIN ISLANDS, BRITISH"),
    VI(239, "VI", "VIRGIN ISLANDS, U.S."),
    WF(240, "WF", "WALLIS AND FUTUNA"),
    EH(241, "EH", "WESTERN SAHARA"),
    YE(242, "YE", "YEMEN"),
    ZM(243, "ZM", "ZAMBIA"),
    /**
     * Ids run from 1 to 244 without gaps, in declaration order. The ids are stored in the
     * countryconst table, so a new country needs the next unused id, and existing ids must never
     * be renumbered or reused.
     */
    ZW(244, "ZW", "ZIMBABWE");

    /**
     * The stored key, exposed through getId for FBConst.
     */
    private final int id;
    /**
     * The two-letter code that getConstantByCode matches. Every constant except UNKNOWN (code ZZ)
     * has its code as its own name, so Enum.valueOf also finds a country from an exact upper-case
     * code, but it throws on a miss where getConstantByCode returns UNKNOWN.
     */
    private final String code;
    /**
     * The upper-case display name returned by getName; neither method here uses it for lookup.
     */
    private final String name;

    CountryConst(int id, String code, String name) {
        this.id = id;
        this.code = code;
        this.name = name;
    }

    @Override
    public int getId() {
        return id;
    }

    /**
     * Returns the ISO code, e.g. 'CA' for CANADA, which is the value getConstantByCode accepts
     * back.
     */
    public String getCode() {
        return code;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Returns the countries a company can be set in: every country but UNKNOWN.
     */
    public static List<CountryConst> getCountryList() {
        // A new ArrayList is built on each call, so a caller may sort or change it without
        // affecting other callers. It holds 243 entries: all 244 constants less UNKNOWN.
        List<CountryConst> list = new ArrayList<>();
        for (CountryConst value : values()) {
            // Identity comparison is enough because each enum constant exists only once.
            if (value != UNKNOWN) {
                list.add(value);
            }
        }
        return list;
    }

    /**
     * Returns the country with the given ISO code, ignoring case; UNKNOWN when no country has it.
     */
    public static CountryConst getConstantByCode(String code) {
        if (code != null) {
            // Trimming lets ' gb ' match GB, and because case is ignored, 'us' gives US.
            String trimmed = code.trim();
            for (CountryConst value : values()) {
                if (value.code.equalsIgnoreCase(trimmed)) {
                    return value;
                }
            }
        }
        // Null, blank or unknown text, e.g. 'XX', all end here, so the result is never null, and
        // callers cannot tell a missing code from ZZ.
        return UNKNOWN;
    }
}
