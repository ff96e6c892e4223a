package com.zaltatro.common.network.type;

/**
 * How a response handler reads the body the client hands to its setContext: as text, as JSON text or as
 * raw bytes. The client always hands the raw bytes.
 */
public enum ResponseType {
	TEXT, JSON, BYTES
}
