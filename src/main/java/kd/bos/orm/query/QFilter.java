package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** A condition "property cp value", with nested conditions joined by "and" or "or". */
public class QFilter {
	private final String property;
	private final String cp;
	private final Object value;
	private final boolean expressValue;
	/**
	 * Kept in the order added; each key is the joiner, "and" or "or".
	 */
	private final List<Map.Entry<String, QFilter>> nests = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this(property, cp, value, false);
	}

	/** An express value is the name of another property, compared column to column. */
	public QFilter(String property, String cp, Object value, boolean expressValue) {
		this.property = property;
		this.cp = cp;
		this.value = value;
		this.expressValue = expressValue;
	}

	/**
	 * Adds the filter as given, not a copy, and returns this so calls can chain.
	 */
	public QFilter and(QFilter filter) {
		nests.add(Map.entry("and", filter));
		return this;
	}

	public QFilter or(QFilter filter) {
		nests.add(Map.entry("or", filter));
		return this;
	}

	public String getProperty() {
		return property;
	}

	public String getCP() {
		return cp;
	}

	public Object getValue() {
		return value;
	}

	public boolean isExpressValue() {
		return expressValue;
	}

	/** The nested conditions, each with how it joins the ones before. */
	public List<Map.Entry<String, QFilter>> getNests(boolean all) {
		return nests;
	}

	@Override
	public String toString() {
		// An array value prints its elements, as in "id in [1, 2]".
		StringBuilder sb = new StringBuilder(property).append(' ').append(cp).append(' ')
				.append(value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
		for (Map.Entry<String, QFilter> nest : nests) {
			// Each nest wraps everything before it, so a.or(b).and(c) prints "((a or b) and c)".
			sb.insert(0, '(').append(' ').append(nest.getKey()).append(' ').append(nest.getValue()).append(')');
		}
		return sb.toString();
	}
}
