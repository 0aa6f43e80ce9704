package com.norvevo.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import net.sf.json.JSONObject;

/**
 * Stand-in for the licence monitor that MethodPool posts to (setting license_monitor_url). It is
 * not the real monitor: it always refuses, answering every post with allow_mark "F" and echoing
 * the posted form fields (timeLeng, startTime). Started by the tests on 127.0.0.1.
 */
public class LicenseMonitorStub {

	private final HttpServer server;

	public LicenseMonitorStub() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/monitor/allow", exchange -> {
			String body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
			Map<String, String> answer = new HashMap<String, String>();
			for (String pair : body.split("&")) {
				String[] kv = pair.split("=", 2);
				answer.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
			answer.put("allow_mark", "F");
			byte[] bytes = JSONObject.fromObject(answer).toString().getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/monitor/allow";
	}

	public void stop() {
		server.stop(0);
	}
}
