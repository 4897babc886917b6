/*
 * Formats values as CSV cells and writes them to a PrintStream, adding commas between cells and
 * counting rows and columns. open must supply the stream before any add. The stream is transient,
 * so a deserialized writer needs open again, while its counters survive.
 */
package inferno.io;

import java.io.Closeable;
import java.io.Flushable;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.Locale;

public class CSVWriter implements Closeable, Flushable, Serializable {
	
	static final long serialVersionUID = 1L;

	private transient PrintStream d_out;
	
	public static String strFormatValue(String format, String naStr, Double val) {
		// NaN becomes naStr, and Locale.ENGLISH keeps the decimal point a dot, so 2.5 with "%.2f"
		// gives 2.50.
		return val.isNaN() ? naStr : String.format(Locale.ENGLISH, format, val);
	}

	public static String strFormatValue(String format, String naStr, Float val) {
		return val.isNaN() ? naStr : String.format(Locale.ENGLISH, format, val);
	}
	
	public static String format(boolean val) {
		return val ? "1" : "0";
	}
	
	public static String format(String str) {
		return escape(str);
	}
	
	public static String format(int val) {
		return Integer.toString(val);
	}

	public static String format(Number val) {
		return val.toString();
	}
	
	public static String format(Double val) {
		return strFormatValue("%f", " ", val);
	}
	
	public static String format(Float val) {
		return strFormatValue("%f", " ", val);
	}
	
	public static String format(Double val, int precision) {
		return strFormatValue("%." + precision + "f", " ", val);
	}
	
	public static String format(Float val, int precision) {
		return strFormatValue("%." + precision + "f", " ", val);
	}
	
	/**
	 * The runtime type picks the overload: Double and Float print as fixed-point, other Numbers
	 * through toString, Booleans as 1 or 0, null as an empty cell, and anything else quoted.
	 */
	public static String format(Object val) {
		if (val instanceof Double) {
			return format((Double)val);
		} if (val instanceof Float) {
			return format((Float)val);
		} else if (val instanceof Number) {
			return format((Number)val);
		} else if (val instanceof Boolean) {
			return format(((Boolean)val).booleanValue());
		} else if (val instanceof String) {
			return format((String)val);
		} else if (val == null) {
			return "";
		} else {
			return format(val.toString());
		}
	}
	
	public static String escape(String str) {
		// Wraps the text in quotes and doubles any inner quotes, so a"b becomes "a""b".
		return "\"" + str.replace("\"", "\"\"") + "\"";
	}
	
	private int d_row = 0;
	private int d_col = 0;
	private int d_maxCol = 0;
	
	public void open(PrintStream out) {
		d_out = out;
	}

	@Override
	public void close() {
		if (d_out != null) {
			d_out.close();
		}
	}
	
	@Override
	public void flush() {
		if (d_out != null) {
			d_out.flush();
		}
	}
	
	public void add(Object val) {
		addAsIs(format(val));
	}
	
	public void add(Double val, int precision) {
		addAsIs(format(val, precision));
	}
	
	public void add(Float val, int precision) {
		addAsIs(format(val, precision));
	}
	
	/**
	 * Writes res verbatim, with a comma first unless it is the row's first cell; d_maxCol keeps
	 * the widest row seen.
	 */
	public void addAsIs(String res) {
		if (d_col != 0) {
			d_out.append(',');
		}
		d_out.append(res);
		++d_col;
		d_maxCol = Math.max(d_maxCol, d_col);
	}

	public void addEmpty() {
		add(null);
	}

	/**
	 * Ends the row and resets the column so the next cell gets no leading comma.
	 */
	public void nextRow() {
		d_out.println();
		++d_row;
		d_col = 0;
	}

	public PrintStream getStream() {
		return d_out;
	}
	
	public int getCol() {
		return d_col;
	}

	public int getMaxNumCols() {
		return d_maxCol;
	}

	public int getRow() {
		return d_row;
	}
}
