/*
 * Stand-in for com.peldatec.qbmscastor.QbmsXmlWriter, one of the qbmsXML message objects of the
 * QuickBooks Merchant Service payment library, which no registry serves.
 */
package com.peldatec.qbmscastor;

/**
 * Writes a qbmsXML document element by element. Element values are escaped; an element whose value
 * is null is left out.
 */
class QbmsXmlWriter {

    private final StringBuilder xml = new StringBuilder();

    void start(String name) {
        xml.append('<').append(name).append('>');
    }

    void end(String name) {
        xml.append("</").append(name).append('>');
    }

    void element(String name, Object value) {
        if (value == null) {
            return;
        }
        start(name);
        String text = value.toString();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&':
                    xml.append("&amp;");
                    break;
                case '<':
                    xml.append("&lt;");
                    break;
                case '>':
                    xml.append("&gt;");
                    break;
                case '"':
                    xml.append("&quot;");
                    break;
                case '\'':
                    xml.append("&apos;");
                    break;
                default:
                    xml.append(c);
            }
        }
        end(name);
    }

    void text(String text) {
        xml.append(text);
    }

    @Override
    public String toString() {
        return xml.toString();
    }
}
