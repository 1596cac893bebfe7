/*
 * Sends the floating-license calls as JSON POSTs over HttpURLConnection. Each public method builds
 * a request object and passes it, with an endpoint path, to postJson, which serializes it with
 * Gson, sends it, and parses the reply into the matching response type. Heartbeats also report the
 * user name, machine name and application label, each read from system properties or the
 * environment and reduced to null when blank.
 */
package com.belrorix.licensing.floating.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.belrorix.licensing.floating.protocol.ActivationRequest;
import com.belrorix.licensing.floating.protocol.ActivationResponse;
import com.belrorix.licensing.floating.protocol.HeartbeatRequest;
import com.belrorix.licensing.floating.protocol.HeartbeatResponse;
import com.belrorix.licensing.floating.protocol.ReleaseRequest;
import com.belrorix.licensing.floating.protocol.ReleaseResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

public final class FloatingLicenseHttpClient implements FloatingLicenseClient {

	private final Gson gson = new GsonBuilder().create();
	/**
	 * Integer.getInteger falls back to 5000 ms when the property is absent or cannot be parsed as
	 * an integer.
	 */
	private final int connectTimeoutMillis = Integer.getInteger("snap.floating.client.connect.timeout.ms", 5_000);
	private final int readTimeoutMillis = Integer.getInteger("snap.floating.client.read.timeout.ms", 5_000);

	@Override
	public ActivationResponse activate(FloatingServerLocator locator, String entitlementId, String hardwareId)
			throws IOException {
		return postJson(locator, "/v1/activate",
				new ActivationRequest(entitlementId, hardwareId), ActivationResponse.class);
	}

	@Override
	public HeartbeatResponse heartbeat(FloatingServerLocator locator, String entitlementId, String hardwareId)
			throws IOException {
		// Only heartbeats carry the user, machine and application fields. They are looked up again
		// on every call, and any of them may be null.
		return postJson(locator, "/v1/heartbeat",
				new HeartbeatRequest(entitlementId, hardwareId, resolveUsername(), resolveMachineName(), resolveApplicationName()),
				HeartbeatResponse.class);
	}

	@Override
	public ReleaseResponse release(FloatingServerLocator locator, String entitlementId, String hardwareId)
			throws IOException {
		return postJson(locator, "/v1/release", new ReleaseRequest(entitlementId, hardwareId), ReleaseResponse.class);
	}

	private <T> T postJson(FloatingServerLocator locator, String path, Object requestObject, Class<T> responseClass)
			throws IOException {
		HttpURLConnection connection = null;
		try {
			URL url = new URL(locator.getBaseUrl() + path);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setConnectTimeout(connectTimeoutMillis);
			connection.setReadTimeout(readTimeoutMillis);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");

			byte[] body = gson.toJson(requestObject).getBytes(StandardCharsets.UTF_8);
			OutputStream outputStream = connection.getOutputStream();
			outputStream.write(body);
			outputStream.flush();
			outputStream.close();

			int statusCode = connection.getResponseCode();
			// Replies with status 400 or higher are read from the error stream, which may be null;
			// a null stream is treated as an empty body.
			InputStream inputStream = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
			String response = inputStream == null ? "" : readAll(inputStream);

			if(statusCode >= 400) {
				throw new IOException("Floating license server returned HTTP " + statusCode + " for " + path + ": " + response);
			}

			// Gson returns null for an empty body, so a successful reply without content yields a
			// null response.
			return gson.fromJson(response, responseClass);
		} finally {
			if(connection != null) {
				// Runs whether the call succeeds or throws, so the connection is released even
				// when a write, read or parse fails.
				connection.disconnect();
			}
		}
	}

	private String readAll(InputStream inputStream) throws IOException {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int read;
		while((read = inputStream.read(buffer)) != -1) {
			outputStream.write(buffer, 0, read);
		}
		return new String(outputStream.toByteArray(), StandardCharsets.UTF_8);
	}

	private String resolveUsername() {
		return trimToNull(System.getProperty("user.name"));
	}

	/**
	 * Tries the local host name first, then the HOSTNAME and COMPUTERNAME environment variables.
	 * It returns null only when all three are missing or blank.
	 */
	private String resolveMachineName() {
		try {
			String hostname = trimToNull(InetAddress.getLocalHost().getHostName());
			if(hostname != null) {
				return hostname;
			}
		} catch(UnknownHostException ignored) {
			// Ignore host lookup failures.
		}

		String environmentHostname = trimToNull(System.getenv("HOSTNAME"));
		if(environmentHostname != null) {
			return environmentHostname;
		}

		return trimToNull(System.getenv("COMPUTERNAME"));
	}

	private String resolveApplicationName() {
		// sun.java.command holds the main class or jar path followed by the program arguments;
		// only the text before the first space is kept.
		String command = trimToNull(System.getProperty("sun.java.command"));
		if(command == null) {
			return null;
		}

		int separatorIndex = command.indexOf(' ');
		String entryPoint = separatorIndex > 0 ? command.substring(0, separatorIndex) : command;
		return normalizeApplicationLabel(entryPoint);
	}

	/**
	 * Example: "/opt/app/tool.jar" loses its directory at the last slash and then its ".jar"
	 * suffix, giving "tool". A main class such as "org.demo.Main" keeps only the text after its
	 * last dot, "Main".
	 */
	private String normalizeApplicationLabel(String entryPoint) {
		String label = trimToNull(entryPoint);
		if(label == null) {
			return null;
		}

		int pathIndex = Math.max(label.lastIndexOf('/'), label.lastIndexOf('\\'));
		if(pathIndex >= 0 && pathIndex + 1 < label.length()) {
			label = label.substring(pathIndex + 1);
		}

		int jarIndex = label.indexOf('/');
		if(jarIndex >= 0 && jarIndex + 1 < label.length()) {
			label = label.substring(jarIndex + 1);
		}

		int extensionIndex = label.lastIndexOf('.');
		if(extensionIndex > 0) {
			String extension = label.substring(extensionIndex + 1).toLowerCase();
			if("jar".equals(extension)) {
				label = label.substring(0, extensionIndex);
			} else {
				label = label.substring(extensionIndex + 1);
			}
		}

		return trimToNull(label);
	}

	private static String trimToNull(String value) {
		if(value == null) {
			return null;
		}

		String trimmedValue = value.trim();
		return trimmedValue.isEmpty() ? null : trimmedValue;
	}
}
