/*
 * Builds the one shared Gson instance the server uses for JSON, with three writers registered.
 * Result codes and exceptions become a status object, and Money becomes a bare number. The class
 * holds no state beyond GSON and cannot be instantiated.
 */
package com.peldatec.util;

import com.dortevia.util.FbiException;

import java.lang.reflect.Type;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

/**
 * The JSON reader and writer of the HTTP API and of the web services the server calls.
 * <p>
 * A result code ({@link FbiMessage}) and an exception are written as a status object, e.g.
 * {"statusCode":1100,"statusMessage":"..."}, the form of the API's replies; an exception without
 * a result code has the status message only.
 */
public final class GsonParser {

    /**
     * Throwable is registered with registerTypeHierarchyAdapter, so every subclass, FbiException
     * included, goes through writeThrowable. FbiMessage is registered with registerTypeAdapter,
     * which matches the enum type itself.
     */
    public static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(FbiMessage.class, (JsonSerializer<FbiMessage>) GsonParser::writeMessage)
            .registerTypeHierarchyAdapter(Throwable.class, (JsonSerializer<Throwable>) GsonParser::writeThrowable)
            // an amount of money is written as a plain number (e.g. 25.5), as the payment services take it
            .registerTypeAdapter(Money.class, (JsonSerializer<Money>) (money, type, context) -> new JsonPrimitive(money.bigDecimalValue()))
            .create();

    private GsonParser() {
    }

    private static JsonElement writeMessage(FbiMessage message, Type type, JsonSerializationContext context) {
        JsonObject status = new JsonObject();
        // The number comes from getId and the text from getMessage, so the placeholders of the
        // pattern are written without values.
        status.addProperty("statusCode", message.getId());
        status.addProperty("statusMessage", message.getMessage());
        return status;
    }

    private static JsonElement writeThrowable(Throwable exception, Type type, JsonSerializationContext context) {
        JsonObject status = new JsonObject();
        // Only an FbiException carries a status code. Any other exception, e.g. an
        // IllegalArgumentException thrown by ImageUtil.decodeImage, gives an object with
        // statusMessage alone.
        if (exception instanceof FbiException) {
            status.addProperty("statusCode", ((FbiException) exception).getStatusCode());
        }
        status.addProperty("statusMessage", exception.getMessage());
        return status;
    }
}
