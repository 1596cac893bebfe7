/*
 * Holds a validated floating-server host and port and builds the http base URL from them. fromFile
 * reads a small UTF-8 text file, drops blank lines and lines starting with '#', and accepts
 * key=value lines, host:port lines, or a bare host line followed by a bare port line. Later lines
 * overwrite earlier values, and the constructor checks the result again.
 */
package com.belrorix.licensing.floating.client;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class FloatingServerLocator {

	private final String host;
	private final int port;

	/**
	 * The host is trimmed and must not be blank, and the port must be between 1 and 65535;
	 * otherwise IllegalArgumentException is thrown.
	 */
	public FloatingServerLocator(String host, int port) {
		if(host == null || host.trim().isEmpty()) {
			throw new IllegalArgumentException("Floating server host must be provided.");
		}
		if(port <= 0 || port > 65535) {
			throw new IllegalArgumentException("Floating server port must be in range 1-65535.");
		}

		this.host = host.trim();
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getBaseUrl() {
		return "http://" + host + ":" + port;
	}

	/**
	 * A missing or unreadable file, an empty file, and a missing host or port all raise
	 * IllegalArgumentException; IOException comes only from the read itself.
	 */
	public static FloatingServerLocator fromFile(Path locatorFile) throws IOException {
		if(locatorFile == null || !Files.exists(locatorFile) || !Files.isReadable(locatorFile)) {
			throw new IllegalArgumentException("Unable to read floating server locator file: " + locatorFile);
		}

		String content = new String(Files.readAllBytes(locatorFile), StandardCharsets.UTF_8);
		List<String> lines = sanitizeLines(content);

		if(lines.isEmpty()) {
			throw new IllegalArgumentException("Floating server locator file is empty: " + locatorFile);
		}

		String host = null;
		Integer port = null;

		for(String line : lines) {
			int equalsIndex = line.indexOf('=');
			// equalsIndex > 0 requires a non-empty key. Keys ignore case, the host may be given as
			// address, host or server, and unknown keys are skipped, so "Port = 9000" sets port
			// 9000.
			if(equalsIndex > 0) {
				String key = line.substring(0, equalsIndex).trim().toLowerCase();
				String value = line.substring(equalsIndex + 1).trim();
				if("address".equals(key) || "host".equals(key) || "server".equals(key)) {
					host = value;
				} else if("port".equals(key)) {
					port = parsePort(value, locatorFile);
				}
				continue;
			}

			if(line.contains(":")) {
				// Splitting at the last colon keeps any earlier colons in the host, so
				// "srv:a:7000" gives host "srv:a" and port 7000.
				int separatorIndex = line.lastIndexOf(':');
				String candidateHost = line.substring(0, separatorIndex).trim();
				String candidatePort = line.substring(separatorIndex + 1).trim();
				if(!candidateHost.isEmpty() && !candidatePort.isEmpty()) {
					host = candidateHost;
					port = parsePort(candidatePort, locatorFile);
					continue;
				}
			}

			// Bare lines fill the host first and then the port, and are ignored once both are set.
			// A line such as "srv:" with an empty port also falls through to here and becomes the
			// host.
			if(host == null) {
				host = line;
			} else if(port == null) {
				port = parsePort(line, locatorFile);
			}
		}

		if(host == null || host.trim().isEmpty()) {
			throw new IllegalArgumentException("Floating server host was not found in " + locatorFile);
		}
		if(port == null) {
			throw new IllegalArgumentException("Floating server port was not found in " + locatorFile);
		}

		return new FloatingServerLocator(host, port);
	}

	private static List<String> sanitizeLines(String content) {
		String[] rawLines = content.split("\\r?\\n");
		List<String> cleanedLines = new ArrayList<>();
		for(String rawLine : rawLines) {
			String line = rawLine.trim();
			if(line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			cleanedLines.add(line);
		}
		return cleanedLines;
	}

	private static int parsePort(String rawPort, Path locatorFile) {
		try {
			int port = Integer.parseInt(rawPort.trim());
			if(port <= 0 || port > 65535) {
				throw new IllegalArgumentException("Floating server port is invalid in " + locatorFile);
			}
			return port;
		} catch(NumberFormatException e) {
			throw new IllegalArgumentException("Floating server port is invalid in " + locatorFile, e);
		}
	}
}
