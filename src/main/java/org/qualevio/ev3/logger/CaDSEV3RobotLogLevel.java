package org.qualevio.ev3.logger;

/**
 * Order matters: the logger compares ordinals, so a level passes when it is declared at or after
 * the configured one.
 */
public enum CaDSEV3RobotLogLevel {
	DEBUG, // Debugging
	INFO, // Infos
	WARNING, // Warnings
	ERROR, // Errors
	CRITICAL, // Critical errors
	ALWAYS // Output goes always to the logger
}
