/*
 * Starts a new span for a type and a name; closing the span ends it.
 */
package kd.bos.dataentity.trace;

public class EntityTracer {
	public static EntityTraceSpan create(String type, String name) {
		return new EntityTraceSpan(type, name);
	}
}
