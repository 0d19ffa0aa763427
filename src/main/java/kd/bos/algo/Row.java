package kd.bos.algo;

/**
 * A row is read by column position only.
 */
public interface Row {
	/** The value of the column at index, from 0. */
	Object get(int index);
}
