/*
 * Part of the AWS stand-in (see AwsStandIn): CBOR bodies, as the pinned SDK v2 clients of CloudWatch
 * and the Tagging API send them (Smithy RPC v2 CBOR) and as the SDK v1 Kinesis client does.
 */
package com.dorrerio.stubs.aws;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.cbor.CBORFactory;
import com.fasterxml.jackson.dataformat.cbor.CBORGenerator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Instant;
import java.util.Iterator;
import java.util.Map;

final class Cbor {

    private static final ObjectMapper MAPPER = new ObjectMapper(new CBORFactory());

    private Cbor() {
    }

    /** A request body as a tree; timestamps (tag 1) read as their epoch seconds. */
    static JsonNode read(byte[] body) throws IOException {
        return body.length == 0 ? MAPPER.createObjectNode() : MAPPER.readTree(body);
    }

    /** Writes the tree as CBOR; fields named *Timestamp(s) are written as epoch-seconds timestamps (tag 1). */
    static byte[] write(JsonNode body) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (CBORGenerator gen = (CBORGenerator) MAPPER.getFactory().createGenerator(bytes)) {
            write(gen, body, false);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    private static void write(CBORGenerator gen, JsonNode node, boolean timestamp) throws IOException {
        if (node.isObject()) {
            gen.writeStartObject();
            for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> f = it.next();
                gen.writeFieldName(f.getKey());
                write(gen, f.getValue(), f.getKey().endsWith("Timestamp") || f.getKey().endsWith("Timestamps"));
            }
            gen.writeEndObject();
        } else if (node.isArray()) {
            gen.writeStartArray();
            for (JsonNode item : node) {
                write(gen, item, timestamp);
            }
            gen.writeEndArray();
        } else if (timestamp) {
            gen.writeTag(1);
            gen.writeNumber(node.isNumber() ? node.asLong() : Instant.parse(node.asText()).getEpochSecond());
        } else if (node.isBoolean()) {
            gen.writeBoolean(node.asBoolean());
        } else if (node.isIntegralNumber()) {
            gen.writeNumber(node.asLong());
        } else if (node.isNumber()) {
            gen.writeNumber(node.asDouble());
        } else {
            gen.writeString(node.asText());
        }
    }
}
