/*
 * Immutable value holding a remote object's name and the IP and port where its provider listens;
 * Proxy reads ip and port to open each provider connection. Equality and hashing use all three
 * fields and treat null strings as equal to each other.
 */
package org.qualevio.ev3.rmi.proxy;

public class ServiceEntry {
	private final String objectName;
	private final String ip;
	private final int port;

	/**
	 * There is no validation, so a null name or ip is stored as given.
	 */
	ServiceEntry(String objectName, String ip, int port) {
		this.objectName = objectName;
		this.ip = ip;
		this.port = port;
	}

	public String getObjectName() {
		return this.objectName;
	}

	public String getIp() {
		return this.ip;
	}

	public int getPort() {
		return this.port;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((ip == null) ? 0 : ip.hashCode());
		result = prime * result + ((objectName == null) ? 0 : objectName.hashCode());
		// For example, with null ip, null objectName and port 80, this gives 31*(31*(31*1+0)+0)+80
		// = 29871.
		result = prime * result + port;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ServiceEntry other = (ServiceEntry) obj;
		if (ip == null) {
			if (other.ip != null)
				return false;
		} else if (!ip.equals(other.ip))
			return false;
		if (objectName == null) {
			if (other.objectName != null)
				return false;
		} else if (!objectName.equals(other.objectName))
			return false;
		if (port != other.port)
			return false;
		return true;
	}

}
