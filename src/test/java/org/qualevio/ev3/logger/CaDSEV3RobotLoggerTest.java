/*
 * Checks the logger's level filter and its two outputs: with WARNING as the level an INFO message
 * is dropped and WARNING and ERROR ones reach System.out, and with file logging on a DEBUG message
 * lands as the file's first line.
 */
package org.qualevio.ev3.logger;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

public class CaDSEV3RobotLoggerTest {

	@Test
	public void levelsFilterAndFileLogging() throws Exception {
		PrintStream console = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// System.out is swapped before init and restored in finally, so captured holds only the
		// logger's lines and a failing call still gives the console back.
		System.setOut(new PrintStream(captured, true));
		try {
			CaDSEV3RobotLogger.init(CaDSEV3RobotLogLevel.WARNING, false, "");
			CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.INFO, "dropped");
			CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.WARNING, "kept");
			CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.ERROR, "Clazz", "also kept");
		} finally {
			System.setOut(console);
		}
		assertEquals("[WARNING] -> kept" + System.lineSeparator() + "[ERROR] Clazz -> also kept"
				+ System.lineSeparator(), captured.toString());

		File file = File.createTempFile("testLog", ".txt");
		file.deleteOnExit();
		CaDSEV3RobotLogger.init(CaDSEV3RobotLogLevel.DEBUG, true, file.getPath());
		CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.DEBUG, "to file");
		assertEquals("[DEBUG] -> to file", Files.readAllLines(file.toPath()).get(0));
	}
}
