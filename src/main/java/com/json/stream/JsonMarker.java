package com.json.stream;

/**
 * A marker interface.
 */
interface JsonMarker {
}
