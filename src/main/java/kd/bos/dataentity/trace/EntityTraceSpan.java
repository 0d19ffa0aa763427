package kd.bos.dataentity.trace;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * A span of the entity tracer. The tracing server is not here: a span that is realtime (the system
 * property trace.realtime) or that had an exception thrown through it writes one log line on close.
 */
public class EntityTraceSpan implements AutoCloseable {
	private static final Log log = LogFactory.getLog(EntityTraceSpan.class);
	private final String type;
	private final String name;
	private final boolean realtime = Boolean.getBoolean("trace.realtime");
	/**
	 * Time is taken at construction, so the logged duration runs from create to close.
	 */
	private final long start = System.currentTimeMillis();
	private final Map<String, String> tags = new LinkedHashMap<>();
	private Throwable error;

	EntityTraceSpan(String type, String name) {
		this.type = type;
		this.name = name;
	}

	public boolean isRealtime() {
		return realtime;
	}

	public void addTag(String key, String value) {
		tags.put(key, value);
	}

	public void addLocaleTag(String key, Object value) {
		// Arrays print their elements, nested ones too, for example [1, [2, 3]]. Other values use
		// String.valueOf, so null becomes "null".
		addTag(key, value instanceof Object[] ? Arrays.deepToString((Object[]) value) : String.valueOf(value));
	}

	public void throwException(Throwable e) {
		error = e;
	}

	@Override
	public void close() {
		if (realtime || error != null) {
			log.info(String.format("span %s.%s %s %d ms%s", type, name, tags, System.currentTimeMillis() - start,
					error == null ? "" : " error: " + error));
		}
	}
}
