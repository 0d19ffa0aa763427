package kd.bos.orm.query;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;

public class QFilterUtil {
	/** The values of an "in" (an array, a collection or one value) without duplicates, in order. */
	public static Object[] getWithoutDuplicateInValues(Object value) {
		// [2, 1, 2] gives [2, 1]; a null value gives one null element; 1L and "1" stay distinct.
		Collection<?> values = value instanceof Object[] ? Arrays.asList((Object[]) value)
				: value instanceof Collection ? (Collection<?>) value : Collections.singleton(value);
		return new LinkedHashSet<>(values).toArray();
	}
}
