/*
 * Formats log messages with a level tag and writes them to standard output or to a file, keeping
 * the minimum level and destination in static state. init sets both, and each log call compares
 * enum ordinals, so the declaration order of the levels defines severity.
 */
package org.qualevio.ev3.logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class CaDSEV3RobotLogger {

	/**
	 * ALWAYS has the highest ordinal, so until init runs only ALWAYS messages pass the filter.
	 */
	private static CaDSEV3RobotLogLevel logLevel = CaDSEV3RobotLogLevel.ALWAYS;
	private static boolean logToFile = false; 
	private static PrintWriter out;

	public static void log(CaDSEV3RobotLogLevel _logLevel, String msg) {
		// With level WARNING (ordinal 2), an INFO message (1) is dropped and an ERROR message (3)
		// is printed.
		if (CaDSEV3RobotLogger.logLevel.ordinal() <= _logLevel.ordinal()) {
			msg = "[" + _logLevel.name() + "] -> " + msg;
			if (CaDSEV3RobotLogger.logToFile) {
				out.println(msg);
				// Flushing after every line keeps the file current without closing the writer.
				out.flush();
			} else {
				System.out.println(msg);
			}
		}
	}

	public static void log(CaDSEV3RobotLogLevel _logLevel, String clazzName, String msg) {
		if (CaDSEV3RobotLogger.logLevel.ordinal() <= _logLevel.ordinal()) {
			msg = "[" + _logLevel.name() + "] " + clazzName + " -> " + msg;
			if (CaDSEV3RobotLogger.logToFile) {
				out.println(msg);
				out.flush();
			} else {
				System.out.println(msg);
			}
		}
	}

	public static synchronized void init(CaDSEV3RobotLogLevel _logLevel, boolean _logToFile, String _fileName) {

		logToFile = _logToFile;

		if (logToFile) {
			try {
				out = new PrintWriter(new FileWriter(new File(_fileName)));
			} catch (IOException e) {
				System.exit(-1);
				e.printStackTrace();
			}
		}
		
		logLevel = _logLevel;
	}

}
