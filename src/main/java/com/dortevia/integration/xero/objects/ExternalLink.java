/*
 * Mutable pair of an ExternalLinkType and a URL string; the URL is stored as given without any
 * format check, and both fields are null until set.
 */
package com.dortevia.integration.xero.objects;

/**
 * A link of an organisation, such as its website.
 */
public class ExternalLink {

    private ExternalLinkType linkType;
    private String url;

    public ExternalLinkType getLinkType() {
        return linkType;
    }

    public void setLinkType(ExternalLinkType linkType) {
        this.linkType = linkType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
