/*
 * Lets callers walk a query's rows with for-each and release the JDBC connection through
 * try-with-resources. The iterator reads one row ahead: hasNext moves the cursor and copies every
 * column into an array, and next hands that row out and clears the buffer.
 */
package kd.bos.algo;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.NoSuchElementException;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/** The rows of a query, read as they are iterated; closing it closes the connection. */
public class DataSet implements Iterable<Row>, AutoCloseable {
	private final Connection con;
	private final ResultSet rs;

	public DataSet(Connection con, ResultSet rs) {
		this.con = con;
		this.rs = rs;
	}

	@Override
	public Iterator<Row> iterator() {
		return new Iterator<Row>() {
			private Row next;

			@Override
			public boolean hasNext() {
				try {
					// The cursor moves only when no row is buffered, so calling hasNext several
					// times does not skip rows.
					if (next == null && rs.next()) {
						Object[] values = new Object[rs.getMetaData().getColumnCount()];
						for (int i = 0; i < values.length; i++) {
							values[i] = rs.getObject(i + 1);
						}
						// The lambda captures this row's own array, so a Row keeps its values
						// after the cursor moves on.
						next = index -> values[index];
					}
					return next != null;
				} catch (SQLException e) {
					throw new KDException(e, BosErrorCode.bOS, e.getMessage());
				}
			}

			@Override
			public Row next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				Row row = next;
				next = null;
				return row;
			}
		};
	}

	@Override
	public void close() {
		try {
			con.close();
		} catch (SQLException e) {
			throw new KDException(e, BosErrorCode.bOS, e.getMessage());
		}
	}
}
