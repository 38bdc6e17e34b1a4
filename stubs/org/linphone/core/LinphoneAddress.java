/*
 * Stand-in for the linphone SIP library (org.linphone), which cannot be had as a build dependency.
 * A SIP address: optional display name, optional user, host with optional port, and transport.
 */
package org.linphone.core;

import java.util.Locale;

public final class LinphoneAddress {

	public enum TransportType {
		LinphoneTransportUdp,
		LinphoneTransportTcp,
		LinphoneTransportTls
	}

	private final String displayName;
	private final String userName;
	private final String host;
	private final int port;
	private TransportType transport = TransportType.LinphoneTransportUdp;

	LinphoneAddress(String userName, String host, int port, String displayName) {
		this.userName = emptyToNull(userName);
		this.host = host == null ? "" : host;
		this.port = port;
		this.displayName = emptyToNull(displayName);
	}

	/**
	 * Reads forms such as {@code "Bob" <sip:bob@example.com:5070;transport=tcp>}, {@code sip:bob@example.com},
	 * {@code bob@example.com} or {@code example.com}. Returns null when the text holds no usable host.
	 */
	static LinphoneAddress parse(String text) {
		if (text == null) {
			return null;
		}
		String uri = text.trim();
		String display = null;
		int open = uri.indexOf('<');
		if (open >= 0) {
			int close = uri.indexOf('>', open);
			if (close < 0) {
				return null;
			}
			display = uri.substring(0, open).trim();
			if (display.length() >= 2 && display.startsWith("\"") && display.endsWith("\"")) {
				display = display.substring(1, display.length() - 1);
			}
			uri = uri.substring(open + 1, close).trim();
		}

		TransportType transport = TransportType.LinphoneTransportUdp;
		String lower = uri.toLowerCase(Locale.US);
		if (lower.startsWith("sips:")) {
			transport = TransportType.LinphoneTransportTls;
		}
		int paramStart = uri.indexOf(';');
		if (paramStart >= 0) {
			for (String param : uri.substring(paramStart + 1).split(";")) {
				if (param.equalsIgnoreCase("transport=tcp")) {
					transport = TransportType.LinphoneTransportTcp;
				} else if (param.equalsIgnoreCase("transport=tls")) {
					transport = TransportType.LinphoneTransportTls;
				}
			}
			uri = uri.substring(0, paramStart);
		}
		uri = stripScheme(uri);

		int at = uri.lastIndexOf('@');
		String user = at >= 0 ? uri.substring(0, at) : null;
		String hostPort = at >= 0 ? uri.substring(at + 1) : uri;
		LinphoneAddress address = fromHostPort(user, hostPort, display);
		if (address != null) {
			address.transport = transport;
		}
		return address;
	}

	/**
	 * Splits "host[:port]" (a leading sip: or sips: is dropped). Returns null for an empty or
	 * malformed host, or a port that is not a number from 1 to 65535.
	 */
	static LinphoneAddress fromHostPort(String user, String hostPort, String displayName) {
		if (hostPort == null) {
			return null;
		}
		String text = stripScheme(hostPort.trim());
		String hostName = text;
		int port = -1;
		int colon = text.lastIndexOf(':');
		if (colon >= 0 && text.indexOf(']') < colon) {
			hostName = text.substring(0, colon);
			try {
				port = Integer.parseInt(text.substring(colon + 1));
			} catch (NumberFormatException e) {
				return null;
			}
			if (port < 1 || port > 65535) {
				return null;
			}
		}
		if (hostName.isEmpty() || hostName.matches(".*[\\s@<>;\"].*")) {
			return null;
		}
		if (user != null && user.matches(".*[\\s<>\"].*")) {
			return null;
		}
		return new LinphoneAddress(user, hostName, port, displayName);
	}

	private static String stripScheme(String text) {
		String lower = text.toLowerCase(Locale.US);
		if (lower.startsWith("sip:")) {
			return text.substring(4);
		}
		if (lower.startsWith("sips:")) {
			return text.substring(5);
		}
		return text;
	}

	private static String emptyToNull(String text) {
		return (text == null || text.isEmpty()) ? null : text;
	}

	public void setTransport(TransportType transportType) {
		transport = transportType;
	}

	TransportType getTransport() {
		return transport;
	}

	public String getUserName() {
		return userName;
	}

	public String getDisplayName() {
		return displayName;
	}

	String getHost() {
		return host;
	}

	/**
	 * The address of record, user@host, with the host in lower case; the key the stand-in's
	 * registrar files a registered core under.
	 */
	String getAddressOfRecord() {
		return (userName == null ? "" : userName + "@") + host.toLowerCase(Locale.US);
	}

	public String asStringUriOnly() {
		StringBuilder uri = new StringBuilder("sip:");
		if (userName != null) {
			uri.append(userName).append('@');
		}
		uri.append(host);
		if (port != -1) {
			uri.append(':').append(port);
		}
		if (transport == TransportType.LinphoneTransportTcp) {
			uri.append(";transport=tcp");
		} else if (transport == TransportType.LinphoneTransportTls) {
			uri.append(";transport=tls");
		}
		return uri.toString();
	}

	public String asString() {
		String uri = asStringUriOnly();
		return displayName == null ? uri : "\"" + displayName + "\" <" + uri + ">";
	}

	@Override
	public String toString() {
		return asString();
	}
}
