/*
 * Reads a long from either an extended-JSON wrapper {"$numberLong": "42"} or a plain number 42,
 * giving 42 in both cases; strings, booleans, arrays and other objects give 0.
 */
package com.dorrerio.ccm.model;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

public class MongoLongDeserializer extends JsonDeserializer<Long> {
    @Override
    public Long deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        JsonNode node = p.readValueAsTree();
        if (node.isObject() && node.has("$numberLong")) {
            return node.get("$numberLong").asLong();
        } else if (node.isNumber()) {
            return node.asLong();
        }
        return 0L;
    }
}
