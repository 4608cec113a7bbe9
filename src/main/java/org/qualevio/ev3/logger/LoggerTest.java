/*
 * Writes three messages at DEBUG level to the console, then reinitialises the logger and writes
 * the same three to testLog.txt; all pass because DEBUG is the lowest level.
 */
package org.qualevio.ev3.logger;

public class LoggerTest {

	public static void main(String[] args) {
		CaDSEV3RobotLogger.init(CaDSEV3RobotLogLevel.DEBUG, false, "");
		CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.DEBUG, "Test1");
		CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.WARNING, "Test1");
		CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.CRITICAL, "Test1");
		
		// FileWriter creates testLog.txt in the working directory or truncates an existing one.
		CaDSEV3RobotLogger.init(CaDSEV3RobotLogLevel.DEBUG, true, "testLog.txt");
		CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.DEBUG, "Test1");
		CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.WARNING, "Test1");
		CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.CRITICAL, "Test1");
	}

}
