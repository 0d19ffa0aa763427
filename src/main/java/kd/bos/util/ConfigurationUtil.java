package kd.bos.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

/** Configuration values are system properties; there is no configuration server here. */
public class ConfigurationUtil {
	private static final Map<String, List<BiConsumer<String, String>>> observers = new ConcurrentHashMap<>();

	public static void observeChange(String key, BiConsumer<String, String> observer) {
		// The copy-on-write list lets an observer be added while others are being told.
		observers.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(observer);
	}

	/** Sets the value (null clears it) and tells the key's observers. */
	public static void setProperty(String key, String value) {
		if (value == null) {
			System.clearProperty(key);
		} else {
			System.setProperty(key, value);
		}
		// Observers run in order on the caller's thread after the change; a clear passes null.
		observers.getOrDefault(key, List.of()).forEach(observer -> observer.accept(key, value));
	}
}
