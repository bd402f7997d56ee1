/*
 * Sends java.util.logging records to two streams: records below an error threshold go to one
 * stream, and records at or above it go to another, each flushed per record. FINE and finer
 * records from loggers whose names start with "java.awt", "javax.swing" or "sun" are dropped. The
 * init overloads choose FINE when verbose and CONFIG otherwise, then configure the root logger
 * with a WARNING split between System.out and System.err. Configuring the root or "global" logger
 * also stores its lowest level, which tryInitNative later maps to a native enum ordinal. The log
 * helpers pass suppliers, so message text is only built for loggable levels.
 */
package melvotra.io;

import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import melvotra.gui.Application;

public class TeciLogging {
	/**
	 * Prefixes are matched with startsWith against the logger name, or against the source class
	 * name when there is no logger name.
	 */
	private static final List<String> DISABLE = Arrays.asList("java.awt", "javax.swing", "sun");
	
	private static final Logger LOGGER = Logger.getLogger(TeciLogging.class.getName());
	private static final Logger s_unhandledExceptionLogger = Logger.getLogger("unhandled.exception");
	private static final Logger s_flowLogicExceptionLogger = Logger.getLogger("flowcontrol.exception");
	private static final Logger s_enumLogger = Logger.getLogger("enum");

	/**
	 * Stays ALL until a root or "global" logger is configured; toNative maps ALL to TRACE.
	 */
	private static Level s_minLoggingLevel = Level.ALL;

	private static class StreamHandlerWithAutoFlush extends StreamHandler {
		public StreamHandlerWithAutoFlush(OutputStream out, Formatter formatter) {
			super(out, formatter);
		}

		@Override
		public void publish(LogRecord lr) {
			// Only records at FINE or finer can be skipped, so INFO or WARNING records from Swing
			// or AWT still print.
			if (lr.getLevel().intValue() <= Level.FINE.intValue()) {
				String name = lr.getLoggerName();
				if (name == null) name = lr.getSourceClassName();
				if (name != null) {
					for (String s : DISABLE) {
						if (name.startsWith(s)) return; //skip verbose logging
					}
				}
			}


			super.publish(lr);
			// Flushing after each record makes output appear at once instead of waiting for the
			// stream buffer.
			flush();
		}
	}

	public static void init() {
		init(Application.isVerbose());
	}

	public static void init(boolean fine) {
		init(fine ? Level.FINE : Level.CONFIG);
	}

	public static void init(Level lowestLevel) {
		TeciLogging.initToSplitHandler(Logger.getLogger(""), lowestLevel, Level.WARNING, getDefaultLogFormat(), System.out, System.err);
	}

	public static void initToSplitHandler(Logger logger, Level lowestLevel, Level errLevel, Formatter fmt, PrintStream out, PrintStream err) {
		Handler outHandler = new StreamHandlerWithAutoFlush(out, fmt);
		outHandler.setLevel(lowestLevel);
		// INFO (800) is below WARNING (900), so it passes to out; WARNING and SEVERE fail this
		// filter and reach only errHandler, so nothing prints twice.
		outHandler.setFilter(logRecord -> logRecord.getLevel().intValue() < errLevel.intValue()); //below errLevel

		Handler errHandler = new StreamHandlerWithAutoFlush(err, fmt);
		errHandler.setLevel(errLevel);

		//flush out old
		for (Handler logHandler : logger.getHandlers()) {
			logger.removeHandler(logHandler);
		}

		// The logger's own level must also be lowered, or FINE records would be rejected before
		// any handler sees them.
		logger.setLevel(lowestLevel); //root level to min constraint
		logger.addHandler(outHandler);
		logger.addHandler(errHandler);

		//static variable for native logging
		if (logger.getName() == null || logger.getName().isEmpty() || logger.getName().equals("global")) {
			s_minLoggingLevel = lowestLevel;
		}
	}

	public static boolean tryInitNative() {
		try {
			// The enum ordinal is the value passed to native code; for example, CONFIG maps to
			// INFO, which has ordinal 2.
			TeciLogging.setNativeLevel(TeciLogging.toNative(s_minLoggingLevel).ordinal());
			return true;
		} catch (Throwable t) {
			TeciLogging.log(LOGGER, t);
		}

		return false;
	}

	/* Logging Utilities */

	/**
	 * Log a message and a Throwable exception at Level.SEVERE.
	 * @param logger
	 * @param msg
	 * @param err
	 */
	public static void log(Logger logger, String msg, Throwable err) {
		logger.log(Level.SEVERE, msg);
		log(logger, err);
	}

	/**
	 * Log Throwable exception at Level.SEVERE.
	 * @param logger
	 * @param err
	 */
	public static void log(Logger logger, Throwable err) {
		log(logger, Level.SEVERE, err);
	}

	/**
	 * Log Throwable exception with a custom level
	 * @param logger
	 * @param level
	 * @param err
	 */
	public static void log(Logger logger, Level level, Throwable err) {
		// The stack trace is only rendered if the logger accepts this level.
		logger.log(level, () -> {
			StringWriter strWriter = new StringWriter();
			PrintWriter writer = new PrintWriter(strWriter, false);

			//find root cause
			Throwable cerr = err;
			// Only the innermost cause's trace is printed, so the messages of any wrapping
			// exceptions are left out.
			while (cerr.getCause() != null) {
				cerr = cerr.getCause();
			}

			cerr.printStackTrace(writer);
			writer.flush();
			return strWriter.toString(); //return entire stack trace
		});
	}

	/**
	 * Log message at the given level, with message format arguments.
	 * @param logger
	 * @param level
	 * @param format
	 * @param args
	 */
	public static void log(Logger logger, Level level, String format, Object... args) {
		logger.log(level, () -> String.format(format, args));
	}

	public static Formatter getDefaultLogFormat() {
		return new SimpleFormatter() {
			private static final String format = "%s %n";

			@Override
			public synchronized String format(LogRecord lr) {
				// Only the raw message is printed, with no level or timestamp, and parameters are
				// not substituted.
				return String.format(format, lr.getMessage());
			}
		};
	}

	public static void main(String[] args) {
		// With FINE, "fine", "config" and "info" go to stdout, "warning" and "severe" go to
		// stderr, and finer levels are dropped; "foo.bar.baz" reaches the same root handlers
		// through its parent.
		TeciLogging.initToSplitHandler(Logger.getLogger(""), Level.FINE, Level.WARNING, TeciLogging.getDefaultLogFormat(), System.out, System.err);

		Logger logger = Logger.getLogger("");
		logger.log(Level.FINEST, "finest");
		logger.log(Level.FINER, "finer");
		logger.log(Level.FINE, "fine");
		logger.log(Level.CONFIG, "config");
		logger.log(Level.INFO, "info");
		logger.log(Level.WARNING, "warning");
		logger.log(Level.SEVERE, "severe");

		logger = Logger.getLogger("foo.bar.baz");
		logger.log(Level.FINEST, "finest");
		logger.log(Level.FINER, "finer");
		logger.log(Level.FINE, "fine");
		logger.log(Level.CONFIG, "config");
		logger.log(Level.INFO, "info");
		logger.log(Level.WARNING, "warning");
		logger.log(Level.SEVERE, "severe");
	}

	/* Native */

	private static native void setNativeLevel(int nativeLevel);

	private static NativeLevel toNative(Level level) {
		if (level == Level.OFF) return NativeLevel.OFF;
		// Example: INFO (800) is at least CONFIG (700), so it maps to INFO; FINE (500) maps to
		// DEBUG and FINEST to TRACE. CRITICAL is never returned.
		if (level.intValue() >= Level.SEVERE.intValue()) return NativeLevel.ERROR;
		if (level.intValue() >= Level.WARNING.intValue()) return NativeLevel.WARNING;
		if (level.intValue() >= Level.CONFIG.intValue()) return NativeLevel.INFO;
		if (level.intValue() >= Level.FINER.intValue()) return NativeLevel.DEBUG;
		return NativeLevel.TRACE;
	}

	private static enum NativeLevel {
		TRACE,
		DEBUG,
		INFO,
		WARNING,
		ERROR,
		CRITICAL,
		OFF
	}

	/* Loggers */

	public static Logger getUnhandledExceptionLogger() {
		return s_unhandledExceptionLogger;
	}

	/**
	 * Log throwable to unhandled.exception logger
	 * @param t
	 */
	public static void logUnhandledException(Throwable t) {
		// Under the root levels that init sets (FINE or CONFIG), these FINEST records are not
		// published unless this logger's level and the handlers' levels are lowered.
		log(getUnhandledExceptionLogger(), Level.FINEST, t);
	}

	public static Logger getFlowControlExceptionLogger() {
		return s_flowLogicExceptionLogger;
	}

	/**
	 * Log throwable to flowcontrol.exception logger
	 * @param t
	 */
	public static void logFlowControlException(Throwable t) {
		log(getFlowControlExceptionLogger(), Level.FINEST, t);
	}
	
	public static Logger getEnumLogger() {
		return s_enumLogger;
	}
}
