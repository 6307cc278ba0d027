/*
 * Configures the ObjectMapper subclass the program uses for JSON. The constructor turns off
 * failing on unknown properties and registers a module whose serializers write Money and Quantity
 * as JSON numbers and whose deserializers read them back through readDecimal. Both deserializers
 * share that helper, so an amount and a quantity accept the same inputs and turn blank text into
 * null.
 */
package com.dortevia.json;

import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import java.io.IOException;
import java.math.BigDecimal;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;

/**
 * The program's JSON reader and writer, used for the data files it ships (e.g. the default BI
 * scripts) and the REST data objects. Properties the target class does not know are skipped, so a
 * file may carry more than a class reads. Amounts and quantities are written as plain JSON numbers
 * (e.g. 12.5) and read from numbers or numeric text.
 */
public class FishbowlJsonMapper extends ObjectMapper {

    private static final long serialVersionUID = 1L;

    public FishbowlJsonMapper() {
        // Without this, a property the target class lacks would stop the whole read with an error.
        configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        SimpleModule module = new SimpleModule("FishbowlJson");
        module.addSerializer(Money.class, new MoneySerializer());
        module.addDeserializer(Money.class, new MoneyDeserializer());
        module.addSerializer(Quantity.class, new QuantitySerializer());
        module.addDeserializer(Quantity.class, new QuantityDeserializer());
        registerModule(module);
    }

    /**
     * Reads a number, or text holding a number in the plain form "1234.5" (no grouping, '.' as the
     * decimal point); null for JSON null or empty text.
     */
    private static BigDecimal readDecimal(JsonParser parser, DeserializationContext context) throws IOException {
        // Jackson hands a deserializer the parser already on the value's token, so the token type
        // chooses the branch.
        JsonToken token = parser.currentToken();
        if (token == JsonToken.VALUE_NUMBER_INT || token == JsonToken.VALUE_NUMBER_FLOAT) {
            // getDecimalValue keeps the digits as written, e.g. 0.1 stays 0.1 rather than passing
            // through a double.
            return parser.getDecimalValue();
        }
        if (token == JsonToken.VALUE_STRING) {
            // The text is trimmed first, so " 12.50 " reads as 12.50 and whitespace-only text
            // counts as empty.
            String text = parser.getText().trim();
            if (text.isEmpty()) {
                return null;
            }
            try {
                return new BigDecimal(text);
            } catch (NumberFormatException e) {
                // Grouped text such as "1,234.5" fails to parse here; the context then reports the
                // bad value, by default as an error, unless a registered problem handler supplies
                // a value.
                return (BigDecimal) context.handleWeirdStringValue(BigDecimal.class, text, "not a number");
            }
        }
        // Any other token, such as an object, an array or a boolean, goes to
        // handleUnexpectedToken, which by default fails the read.
        return (BigDecimal) context.handleUnexpectedToken(BigDecimal.class, parser);
    }

    private static class MoneySerializer extends JsonSerializer<Money> {
        @Override
        public void serialize(Money value, JsonGenerator generator, SerializerProvider serializers) throws IOException {
            // Written with writeNumber, so the value appears unquoted, e.g. 12.5 rather than
            // "12.5".
            generator.writeNumber(value.bigDecimalValue());
        }
    }

    private static class MoneyDeserializer extends JsonDeserializer<Money> {
        @Override
        public Money deserialize(JsonParser parser, DeserializationContext context) throws IOException {
            BigDecimal value = readDecimal(parser, context);
            // A null from readDecimal stays null rather than becoming a zero amount.
            return value == null ? null : new Money(value);
        }
    }

    private static class QuantitySerializer extends JsonSerializer<Quantity> {
        @Override
        public void serialize(Quantity value, JsonGenerator generator, SerializerProvider serializers) throws IOException {
            generator.writeNumber(value.bigDecimalValue());
        }
    }

    private static class QuantityDeserializer extends JsonDeserializer<Quantity> {
        @Override
        public Quantity deserialize(JsonParser parser, DeserializationContext context) throws IOException {
            BigDecimal value = readDecimal(parser, context);
            return value == null ? null : new Quantity(value);
        }
    }
}
