/*
 * Encodes an event to its XML text with EventEncoder and parses the bytes back with EventParser,
 * then compares header fields and typed values. The shared EncoderDecoder must be set on all three
 * classes before any test. It covers a mix of value types, a null inside a typed array, and a
 * cut-off message that must be refused.
 */
package com.peldatec.eve.parser;

import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventImpl;
import com.peldatec.eve.event.EventLocation;
import com.peldatec.eve.event.MesgConst;
import com.peldatec.util.EncoderDecoder;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * An event written by the encoder and read back by the parser (the wire format between clients and
 * the server) keeps its header, keys and values.
 */
class EventWireFormatTest {

    /**
     * The encoder is static in each class, so it is set once for all tests; encoding and parsing
     * with the same EncoderDecoder is what lets values read back as they were written.
     */
    @BeforeAll
    static void setEncoder() {
        EncoderDecoder encoder = new EncoderDecoder();
        EVEventImpl.setEncoder(encoder);
        EventEncoder.setEncoder(encoder);
        EventParser.setEncoder(encoder);
    }

    @Test
    void eventSurvivesTheRoundTrip() throws Exception {
        // The first location is the source and the second the destination, as the getters below
        // show; priority is 3.
        EVEvent event = new EVEventImpl(new EventLocation("client-7", "CurrencyModule", "getCurrencyDetails"),
                new EventLocation("EVE Server", "CurrencyModule", "getCurrencyDetails"), MesgConst.MSG_REQUEST, 3);
        // A fixed instant with milliseconds, so equality proves the date keeps full precision.
        Date date = new Date(1_700_000_000_000L);
        // A mutable copy, so addList gets an ordinary ArrayList rather than the fixed List.of
        // result.
        List<String> names = new ArrayList<>(List.of("Stock", "Receiving"));
        event.add("ID", 42);
        // "<" and "&" must be escaped in the XML and restored on parsing.
        event.add("Name", "Widget <A&B>");
        event.add("Active", true);
        // Money and Quantity are compared by equals after the trip, so their amounts must come
        // back unchanged.
        event.add("Price", new Money("12.34"));
        event.add("Qty", new Quantity("2.5"));
        event.add("Date", date);
        event.add("Codes", new String[] {"a", "b"});
        event.addList("Locations", names);

        String xml = new EventEncoder().encodeEvent(event);
        EVEvent parsed = new EventParser().parseMessage(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));

        // The event was built as MSG_REQUEST, and the parsed type is checked as its number, 101.
        assertEquals(101, parsed.getMessageType());
        assertEquals(3, parsed.getPriority());
        assertEquals("client-7", parsed.getSource().getPrimaryAddress());
        assertEquals("CurrencyModule", parsed.getDestination().getModule());
        assertEquals("getCurrencyDetails", parsed.getDestination().getHandler());
        assertEquals(42, parsed.getInt("ID"));
        assertEquals("Widget <A&B>", parsed.getString("Name"));
        assertTrue(parsed.getBoolean("Active"));
        assertEquals(new Money("12.34"), parsed.getMoney("Price"));
        assertEquals(new Quantity("2.5"), parsed.getQuantity("Qty"));
        assertEquals(date, parsed.getDate("Date"));
        assertArrayEquals(new String[] {"a", "b"}, (String[]) parsed.getArray("Codes"));
        assertEquals(names, parsed.getList("Locations", String.class));
    }

    @Test
    void typedArrayKeepsAnEmptyEntry() throws Exception {
        EVEvent event = new EVEventImpl(new EventLocation("client-7", "PartModule", "getParts"),
                new EventLocation("EVE Server", "PartModule", "getParts"), MesgConst.MSG_REQUEST, 3);
        // The null entry must come back as null, not be dropped or turned into an empty string,
        // keeping the array length at two.
        event.add("Codes", new String[] {"a", null});

        String xml = new EventEncoder().encodeEvent(event);
        EVEvent parsed = new EventParser().parseMessage(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));

        assertArrayEquals(new String[] {"a", null}, (String[]) parsed.getArray("Codes"));
    }

    @Test
    void malformedMessageIsRefused() {
        // The message stops inside the head tag, so the parser has to fail rather than return a
        // partial event.
        byte[] broken = "<event><head type=\"101\"".getBytes(StandardCharsets.UTF_8);
        assertThrows(InvalidXMLException.class, () -> new EventParser().parseMessage(new ByteArrayInputStream(broken)));
    }
}
