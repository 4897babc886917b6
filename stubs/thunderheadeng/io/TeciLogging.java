// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.io;

import java.io.PrintStream;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

/** Set-up of java.util.logging and short forms for logging errors. */
public final class TeciLogging
{
	private TeciLogging()
	{
	}

	/** Logs to the console (standard error) the records of level and above. */
	public static void init(final Level level)
	{
		final Logger root = Logger.getLogger("");
		for (final Handler h : root.getHandlers())
			root.removeHandler(h);
		final ConsoleHandler handler = new ConsoleHandler();
		handler.setLevel(level);
		handler.setFormatter(new SimpleFormatter());
		root.addHandler(handler);
		root.setLevel(level);
	}

	/**
	 * Replaces the handlers of logger: records of minLevel and above but below errLevel go to out,
	 * those of errLevel and above to err, each written by format.
	 */
	public static void initToSplitHandler(final Logger logger, final Level minLevel, final Level errLevel, final Formatter format,
		final PrintStream out, final PrintStream err)
	{
		for (final Handler h : logger.getHandlers())
			logger.removeHandler(h);
		logger.setLevel(minLevel);
		logger.addHandler(new SplitHandler(out, format, minLevel, errLevel, false));
		logger.addHandler(new SplitHandler(err, format, errLevel, errLevel, true));
	}

	/** Writes to one stream the records within its range and flushes after each. */
	private static final class SplitHandler extends StreamHandler
	{
		private final Level d_errLevel;
		private final boolean d_errors;

		SplitHandler(final PrintStream stream, final Formatter format, final Level min, final Level errLevel, final boolean errors)
		{
			super(stream, format);
			setLevel(min);
			d_errLevel = errLevel;
			d_errors = errors;
		}

		@Override
		public boolean isLoggable(final LogRecord record)
		{
			if (!super.isLoggable(record))
				return false;
			final boolean isError = record.getLevel().intValue() >= d_errLevel.intValue();
			return isError == d_errors;
		}

		@Override
		public synchronized void publish(final LogRecord record)
		{
			super.publish(record);
			flush();
		}

		@Override
		public synchronized void close()
		{
			flush(); // the streams (standard output and error) stay open
		}
	}

	/** Logs t, with its stack trace, as an error. */
	public static void log(final Logger logger, final Throwable t)
	{
		logger.log(Level.SEVERE, String.valueOf(t.getLocalizedMessage() != null ? t.getLocalizedMessage() : t), t);
	}

	/** Logs msg as an error. */
	public static void log(final Logger logger, final String msg)
	{
		logger.log(Level.SEVERE, msg);
	}

	/** Logs msg and t, with its stack trace, as an error. */
	public static void log(final Logger logger, final String msg, final Throwable t)
	{
		logger.log(Level.SEVERE, msg, t);
	}
}
