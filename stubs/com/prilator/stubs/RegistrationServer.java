package com.prilator.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Stand-in for the vendor's registration server, which can't be had here: it listens on loopback
 * and refuses every registration with 403. Security.register() reaches it through the system
 * property prilator.register.url.
 */
public class RegistrationServer {

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/register", new HttpHandler() {

			public void handle(HttpExchange exchange) throws IOException {
				byte[] answer = "Registration refused".getBytes("UTF-8");
				exchange.sendResponseHeaders(403, answer.length);
				OutputStream out = exchange.getResponseBody();
				out.write(answer);
				out.close();
			}
		});
		server.start();
		return server;
	}
}
