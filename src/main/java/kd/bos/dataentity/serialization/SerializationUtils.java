/*
 * Parses JSON into a given class with one shared Jackson mapper. Any read or mapping failure is
 * rethrown as a KDException with the bOS code.
 */
package kd.bos.dataentity.serialization;

import java.io.IOException;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class SerializationUtils {
	private static final ObjectMapper mapper = new ObjectMapper();

	public static <T> T fromJsonString(String json, Class<T> type) {
		try {
			return mapper.readValue(json, type);
		} catch (IOException e) {
			throw new KDException(e, BosErrorCode.bOS, e.getMessage());
		}
	}
}
