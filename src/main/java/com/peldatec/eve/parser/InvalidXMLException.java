/*
 * Single checked exception for every parse failure; its constructors build a readable message from
 * element, attribute and reason, optionally keeping the underlying cause.
 */
package com.peldatec.eve.parser;

import java.text.MessageFormat;

public class InvalidXMLException extends Exception
{
    public InvalidXMLException(String reason, Throwable cause) {
        super(reason, cause);
    }

    public InvalidXMLException(String element, String reason)
    {
        // MessageFormat treats a single quote as an escape, so the doubled quotes print one quote
        // on each side of the element name.
        super(MessageFormat.format("Unable to parse the element ''{0}'' for the following reason: {1}", element, reason));
    }

    public InvalidXMLException(String element, String reason, Throwable cause)
    {
        super(MessageFormat.format("Unable to parse the element ''{0}'' for the following reason: {1}", element, reason), cause);
    }

    public InvalidXMLException(String element, String attribute, String reason, Throwable cause)
    {
        // Arguments are passed attribute first, so the message names the attribute before its
        // element although the constructor takes the element first.
        super(MessageFormat.format("Unable to parse the attribute ''{0}'' of the element ''{1}'' for the following reason: {2}", attribute, element, reason), cause);
    }

    public InvalidXMLException(String location, String element, String attribute, String reason)
    {
        // Four strings pick this constructor, while three strings plus a Throwable pick the one
        // above; getAttribute uses this one.
        super(MessageFormat.format("Unable to parse the element ''{0}'' because a sub-element ''{1}'' had an invalid attribute ''{2}'': {3}", location, element, attribute, reason));
    }

}
