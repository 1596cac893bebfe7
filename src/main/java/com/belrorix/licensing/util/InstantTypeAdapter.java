package com.belrorix.licensing.util;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.time.Instant;

/**
 * Writes an Instant as its ISO-8601 text (for example 2026-12-17T06:12:37.268602915Z) and reads
 * it back. Null is handled here, because registerTypeAdapter does not wrap the adapter null-safe.
 */
public class InstantTypeAdapter extends TypeAdapter<Instant> {

    public InstantTypeAdapter() {
    }

    @Override
    public void write(JsonWriter out, Instant value) throws IOException {
        if (value == null) {
            out.nullValue();
            return;
        }
        out.value(value.toString());
    }

    @Override
    public Instant read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        return Instant.parse(in.nextString());
    }
}
