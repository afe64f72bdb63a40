/*
 * Part of the AWS stand-in (see AwsStandIn): writes the XML bodies of the EC2, query and S3 protocols.
 */
package com.dorrerio.stubs.aws;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Iterator;
import java.util.Map;

/** A small streaming XML writer; seed objects are written element by element in their own names. */
final class Xml {

    private final StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");

    Xml open(String name) {
        out.append('<').append(name).append('>');
        return this;
    }

    Xml open(String name, String namespace) {
        out.append('<').append(name).append(" xmlns=\"").append(namespace).append("\">");
        return this;
    }

    Xml close(String name) {
        out.append("</").append(name).append('>');
        return this;
    }

    /** Appends markup as it is (for elements with attributes). */
    Xml raw(String markup) {
        out.append(markup);
        return this;
    }

    Xml leaf(String name, Object value) {
        if (value == null) {
            return this;
        }
        out.append('<').append(name).append('>');
        escape(String.valueOf(value));
        return close(name);
    }

    /**
     * Writes a seed value under the given element name: an object as its fields, an array as one
     * listItem element per entry, a scalar as text.
     */
    Xml node(String name, JsonNode value, String listItem) {
        if (value == null || value.isNull()) {
            return this;
        }
        open(name);
        body(value, listItem);
        return close(name);
    }

    /** Writes only the content of a seed value, without an element around it. */
    Xml body(JsonNode value, String listItem) {
        if (value.isObject()) {
            for (Iterator<Map.Entry<String, JsonNode>> it = value.fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> field = it.next();
                node(field.getKey(), field.getValue(), listItem);
            }
        } else if (value.isArray()) {
            for (JsonNode item : value) {
                node(listItem, item, listItem);
            }
        } else {
            escape(value.asText());
        }
        return this;
    }

    private void escape(String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                case '"': out.append("&quot;"); break;
                default: out.append(c);
            }
        }
    }

    @Override
    public String toString() {
        return out.toString();
    }
}
