/*
 * Stand-in for the app's own server, which can't be had here: a small HTTP server on the loopback
 * that takes the app's form posts. service/gateway.json gets its checksum checked as
 * BaseRequest.addChecksum computes it and is answered with the software-update configuration that
 * SoftwareUpdateConfig reads, built from this server's settings and the request's VersionCode.
 * service/sign.json and service/syncup.json are encrypted under the RSA key in BaseRequest, whose
 * private key nobody has: they are answered with a status other than OK.
 */
package com.telbetor.skitrace.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.telbetor.skitrace.AppUtils;
import com.telbetor.skitrace.server.UpdateLevel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class ReplacementServer {
	/** Value BaseRequest.addChecksum appends to the request's values. */
	private static final String REQUEST_SALT = "73QtwwDSDpmumnLeaC7KXOnrtWgWRIZMQUdF4FNbjKSgXQ1ygetXNiQkuemw47gpDN0ZwoaArL6h5gIzPLzqtiTHA4fij8WbTCFwC8DfRvh1RYW867EiWb7UKqurAjv8";
	/** Value SoftwareUpdateConfig.checkRequestId appends to the answer's values. */
	private static final String ANSWER_SALT = "Jz2dwUfntzRi27JFg1kx90ITTlouTdkTZu9lXydW7BG6OZzezjEU1ZmlTCfKv5DWSnZTvMycKaDiv9g4JGksz2L9tf1rWG9vwbnxFClvCTo2JdIJvoFXyJ0MIebhTYkw";
	/** The answer's fields in the order of its checksum; the thresholds go from the mildest level up. */
	private static final String[] ANSWER_KEYS = { "InfoUpdateUpTo", "SuggestUpdateUpTo", "IsolateOrForceUpdateUpTo",
			"ForceUpdateUpTo", "InfoUpdateMessage", "SuggestUpdateMessage", "IsolateOrForceUpdateMessage",
			"ForceUpdateMessage", "MessageHeader", "MessageFooter", "UncaughtExceptionFilter",
			"CaughtExceptionFilter", "Validity", "QuietPeriod", "UiQuietPeriod" };

	/** A form the server received. */
	public static class Request {
		public final String path;
		public final Map<String, String> form;

		Request(String path, Map<String, String> form) {
			this.path = path;
			this.form = form;
		}
	}

	/** The update level announced to the requesting version. */
	public volatile UpdateLevel level = UpdateLevel.NO_UPDATE;
	/** The message sent for that level. */
	public volatile String message = "";
	/** Seconds: how long the answer holds, and the quiet periods between network jobs. */
	public volatile long validity = 12 * 60 * 60, quietPeriod, uiQuietPeriod;
	/** The forms received, oldest first. */
	public final List<Request> requests = new CopyOnWriteArrayList<Request>();

	private final HttpServer http;

	private ReplacementServer() throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/service/", this::handle);
		http.start();
	}

	/** Starts a server on an ephemeral loopback port and points the app at it. */
	public static ReplacementServer start() throws IOException {
		ReplacementServer server = new ReplacementServer();
		System.setProperty(AppUtils.BASE_URL_PROPERTY, server.getUrl());
		return server;
	}

	public String getUrl() {
		return "http://" + http.getAddress().getHostString() + ":" + http.getAddress().getPort() + "/";
	}

	public void stop() {
		http.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> form = readForm(exchange.getRequestBody());
		requests.add(new Request(path, form));
		String answer = null;
		try {
			long reqId = Long.parseLong(form.get("ReqId")) + 1;
			if (path.endsWith("/gateway.json"))
				answer = gatewayAnswer(form, reqId);
			else if (path.endsWith("/sign.json") || path.endsWith("/syncup.json"))
				answer = new JSONObject().put("ReqId", String.valueOf(reqId)).put("Status", "Unreadable").toString();
		} catch (Exception e) {
			answer = null;
		}
		byte[] body = answer == null ? new byte[0] : answer.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(answer == null ? 400 : 200, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private String gatewayAnswer(Map<String, String> form, long reqId) throws Exception {
		List<String> sent = new ArrayList<String>();
		for (Map.Entry<String, String> field : form.entrySet())
			if (!field.getKey().equals("Checksum"))
				sent.add(field.getValue());
		sent.add(REQUEST_SALT);
		boolean valid = AppUtils.hashStrings(sent.toArray(new String[0])).equals(form.get("Checksum"))
				&& form.containsKey("Data") && form.containsKey("Stats") && form.containsKey("Exceptions");

		// A version at or below a level's threshold gets that level: the announced level and the
		// milder ones reach the requesting version, the more severe ones stop just below it.
		int version = Integer.parseInt(form.get("VersionCode"));
		String[] values = new String[ANSWER_KEYS.length];
		for (int i = 0; i < 4; i++)
			values[i] = String.valueOf(UpdateLevel.UPDATE_INFO.ordinal() + i <= level.ordinal() ? version : version - 1);
		if (level.ordinal() >= UpdateLevel.UPDATE_INFO.ordinal())
			values[4 + level.ordinal() - UpdateLevel.UPDATE_INFO.ordinal()] = message;
		values[12] = String.valueOf(validity);
		values[13] = String.valueOf(quietPeriod);
		values[14] = String.valueOf(uiQuietPeriod);

		JSONObject answer = new JSONObject();
		List<String> checked = new ArrayList<String>();
		checked.add(String.valueOf(reqId));
		checked.add(valid ? "OK" : "BadChecksum");
		answer.put("ReqId", checked.get(0)).put("Status", checked.get(1));
		// Zeros and empty values are left out, as the app's checksum leaves them out.
		for (int i = 0; valid && i < values.length; i++)
			if (values[i] != null && !values[i].isEmpty() && !values[i].equals("0")) {
				answer.put(ANSWER_KEYS[i], values[i]);
				checked.add(values[i]);
			}
		checked.add(ANSWER_SALT);
		return answer.put("Checksum", AppUtils.hashStrings(checked.toArray(new String[0]))).toString();
	}

	private static Map<String, String> readForm(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int count; (count = in.read(buffer)) > 0;)
			bytes.write(buffer, 0, count);
		Map<String, String> form = new LinkedHashMap<String, String>();
		for (String pair : bytes.toString("UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return form;
	}
}
