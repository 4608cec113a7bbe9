/*
 * Relays one-line request/response exchanges between clients and one fixed provider at the
 * ServiceEntry's address. The constructor binds to port 0 so the OS picks a free port, which
 * getPort exposes before run starts. Each pass of run accepts a client and opens a fresh provider
 * connection. It forwards one line each way, then closes both connections, and repeats while
 * running is true. terminate, called from another thread, clears the flag and closes the listening
 * socket to unblock the loop.
 */
package org.qualevio.ev3.rmi.proxy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

import org.qualevio.ev3.logger.CaDSEV3RobotLogLevel;
import org.qualevio.ev3.logger.CaDSEV3RobotLogger;

public class Proxy implements Runnable {

	private final int port;
	private ServerSocket inSocket;
	private final ServiceEntry serviceEntry;
	/**
	 * This is volatile so that a terminate call on another thread is seen by the loop in run.
	 */
	private volatile boolean running;

	/**
	 * Throws IOException if no local port can be bound, so a Proxy only exists with a bound
	 * socket.
	 */
	Proxy(final ServiceEntry serviceEntry) throws IOException {
		this.serviceEntry = serviceEntry;
		this.inSocket = new ServerSocket(0);
		this.port = inSocket.getLocalPort();
		this.running = true;
	}

	/**
	 * Every exchange opens a new provider connection, so the provider must accept one request per
	 * connection.
	 */
	@Override
	public void run() {

		Socket inConnection = null;
		Socket outConnection = null;
		BufferedReader inFromConsumer = null;
		PrintWriter outToConsumer = null;
		BufferedReader inFromProvider = null;
		PrintWriter outToProvider = null;

		while (running) {
			try {
				// Open I/O streams
				inConnection = inSocket.accept();
				inFromConsumer = new BufferedReader(new InputStreamReader(inConnection.getInputStream()));
				outToConsumer = new PrintWriter(new OutputStreamWriter(inConnection.getOutputStream()));
				// If the provider cannot be reached, the accepted client is closed and the loop
				// waits for the next one.
				outConnection = new Socket(this.serviceEntry.getIp(), this.serviceEntry.getPort());
				inFromProvider = new BufferedReader(new InputStreamReader(outConnection.getInputStream()));
				outToProvider = new PrintWriter(new OutputStreamWriter(outConnection.getOutputStream()));
			} catch (IOException e1) {
				CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.ERROR, this.getClass().getSimpleName() + " - IO Exception");
				closeResource(inConnection, outConnection, inFromConsumer, outToConsumer, inFromProvider,
						outToProvider);
				e1.printStackTrace();
				// After terminate closes inSocket, accept throws and lands here; the loop then
				// re-checks running and exits.
				continue;
			}
			String consumerString = "";
			String providerString = "";

			// Recieve a String from consumer
			try {
				// This blocks until the client sends a line; null means the client closed without
				// sending one.
				consumerString = inFromConsumer.readLine();
			} catch (IOException e) {
				CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.ERROR,
						this.getClass().getSimpleName() + " - inConnection Socket could not be read");
				e.printStackTrace();
				closeResource(inConnection, outConnection, inFromConsumer, outToConsumer, inFromProvider,
						outToProvider);

				continue;
			}
			CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.DEBUG, this.getClass().getSimpleName() + " "
					+ this.serviceEntry.getObjectName() + " - text to propagate : " + consumerString);

			if (consumerString != null) {

				// Propagate String to the Provider
				outToProvider.println(consumerString);
				outToProvider.flush();

				try {
					// Only one response line is read; any further lines from the provider are
					// discarded when the sockets close.
					providerString = inFromProvider.readLine();
				} catch (IOException e) {
					CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.ERROR,
							this.getClass().getSimpleName() + " - outConnection Socket could not be read");
					e.printStackTrace();
					closeResource(inConnection, outConnection, inFromConsumer, outToConsumer, inFromProvider,
							outToProvider);
					continue;
				}
				CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.DEBUG,
						this.getClass().getSimpleName() + " - text to propagate : " + providerString);

				if (providerString != null) {
					// Propagate String back to the Consumer
					outToConsumer.println(providerString);
					outToConsumer.flush();

					// Both connections are closed after each exchange, so a client must reconnect
					// for every call.
					closeResource(inConnection, outConnection, inFromConsumer, outToConsumer, inFromProvider,
							outToProvider);

				} else {
					CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.ERROR,
							this.getClass().getSimpleName() + " - inout was not properly set");
					closeResource(inConnection, outConnection, inFromConsumer, outToConsumer, inFromProvider,
							outToProvider);
				}
			} else {
				CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.ERROR,
						this.getClass().getSimpleName() + " - inout was not properly set");
				closeResource(inConnection, outConnection, inFromConsumer, outToConsumer, inFromProvider,
						outToProvider);
			}
		}
	}

	/**
	 * Each resource is null-checked and closed in its own try, so one failing close does not stop
	 * the rest. Readers and writers are closed before their sockets.
	 */
	private void closeResource(Socket inConnection, Socket outConnection, BufferedReader inFromConsumer,
			PrintWriter outToConsumer, BufferedReader inFromProvider, PrintWriter outToProvider) {
		try {
			if (inFromConsumer != null)
				inFromConsumer.close();
		} catch (IOException e) {
			CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.ERROR,
					this.getClass().getSimpleName() + " - inFromConsumer could not be closed.");
			e.printStackTrace();
		}
		if (outToConsumer != null)
			outToConsumer.close();
		try {
			if (inFromProvider != null)
				inFromProvider.close();
		} catch (IOException e) {
			CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.ERROR,
					this.getClass().getSimpleName() + " - inFromProvider could not be closed.");
			e.printStackTrace();
		}
		if (outToProvider != null)
			outToProvider.close();
		try {
			if (inConnection != null)
				inConnection.close();
		} catch (IOException e) {
			CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.ERROR,
					this.getClass().getSimpleName() + " - inConnection Socket could not be closed.");
			e.printStackTrace();
		}
		try {
			if (outConnection != null)
				outConnection.close();
		} catch (IOException e) {
			CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.ERROR,
					this.getClass().getSimpleName() + " - outConnection Socket could not be closed.");
			e.printStackTrace();
		}
	}

	/**
	 * Closing inSocket unblocks a pending accept; an exchange already in progress finishes before
	 * the loop sees the flag.
	 */
	public void terminate() {
		this.running = false;
		try {
			inSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public int getPort() {
		return this.port;
	}

	public ServiceEntry getEntry() {
		return this.serviceEntry;
	}

	/**
	 * Because running is part of the hash, the value changes once terminate is called.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((serviceEntry == null) ? 0 : serviceEntry.hashCode());
		result = prime * result + port;
		result = prime * result + (running ? 1231 : 1237);
		result = prime * result + ((inSocket == null) ? 0 : inSocket.hashCode());
		return result;
	}

	/**
	 * Compares the same four fields that hashCode uses, which keeps the equals/hashCode contract.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Proxy other = (Proxy) obj;
		if (serviceEntry == null) {
			if (other.serviceEntry != null)
				return false;
		} else if (!serviceEntry.equals(other.serviceEntry))
			return false;
		if (port != other.port)
			return false;
		if (running != other.running)
			return false;
		if (inSocket == null) {
			if (other.inSocket != null)
				return false;
		} else if (!inSocket.equals(other.inSocket))
			return false;
		return true;
	}
}
