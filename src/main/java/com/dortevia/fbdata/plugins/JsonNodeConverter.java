/*
 * Turns a Jackson JsonNode into its JSON text for storage and parses that text back when the row
 * is loaded, using one shared ObjectMapper for reading.
 */
package com.dortevia.fbdata.plugins;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

/**
 * Stores a JSON value as its text.
 */
@Converter
public class JsonNodeConverter implements AttributeConverter<JsonNode, String> {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Override
    public String convertToDatabaseColumn(JsonNode node) {
        return node == null ? null : node.toString();
    }

    @Override
    public JsonNode convertToEntityAttribute(String json) {
        // A null or blank column reads back as null rather than failing to parse.
        if (json == null || json.isBlank()) {
            return null;
        }
        try {
            return MAPPER.readTree(json);
        } catch (JsonProcessingException e) {
            // Text that does not parse stops the load with an unchecked exception instead of
            // yielding a partial value.
            throw new IllegalStateException("Stored plugin info is not valid JSON", e);
        }
    }
}
