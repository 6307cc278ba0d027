/*
 * Mixed-case constants, so name() itself is the text used, and renaming one changes that text.
 */
package com.dortevia.integration.xero.objects;

/**
 * The kind of an organisation's external link, named as the Xero API names it.
 */
public enum ExternalLinkType {
    Facebook,
    GooglePlus,
    LinkedIn,
    Twitter,
    Website
}
