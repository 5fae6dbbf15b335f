/*
 * Stand-in for the platform's servers, on this machine: a Jetty 7 server with the CometD (Faye)
 * push endpoint at /faye/*, the upload endpoint POST /file/v2 (multipart parts "filename" and
 * "source"), and GET of each stored file's link and thumbnail link. Started once per process.
 */
package com.jalsalio.sdk;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.jalsalio.sdk.domain.File;

import org.cometd.bayeux.server.BayeuxServer;
import org.cometd.server.CometdServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlets.MultiPartFilter;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.util.Collections;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PlatformServer {

	/** Keeps whole numbers as longs when events are turned into the maps that CometD sends. */
	private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

	private static BayeuxServer bayeux;

	static synchronized void start(String host, int port) {
		if (bayeux != null) {
			return;
		}
		try {
			Server server = new Server();
			SelectChannelConnector connector = new SelectChannelConnector();
			connector.setHost(host);
			connector.setPort(port);
			server.addConnector(connector);

			ServletContextHandler context = new ServletContextHandler(server, "/", ServletContextHandler.SESSIONS);
			ServletHolder cometd = new ServletHolder(CometdServlet.class);
			cometd.setInitParameter("timeout", "5000");
			cometd.setInitOrder(1);
			context.addServlet(cometd, "/faye/*");
			FilterHolder multipart = new FilterHolder(MultiPartFilter.class);
			multipart.setInitParameter("deleteFiles", "true");
			context.addFilter(multipart, "/file/v2", 0);
			context.addServlet(new ServletHolder(new FileServlet()), "/file/*");
			server.start();
			bayeux = (BayeuxServer) context.getServletContext().getAttribute(BayeuxServer.ATTRIBUTE);
		} catch (Exception e) {
			throw new IllegalStateException("The platform server could not start on " + host + ":" + port, e);
		}
	}

	/**
	 * Publishes an event on a push channel, wrapped as the Faye messages of the platform are:
	 * {"data": event}. Does nothing without a running server.
	 */
	public static void publish(String channel, Object event) {
		BayeuxServer server = bayeux;
		if (server != null) {
			server.createIfAbsent(channel);
			Object data = GSON.fromJson(GSON.toJson(Collections.singletonMap("data", event)), Object.class);
			server.getChannel(channel).publish(null, data, null);
		}
	}

	private static class FileServlet extends HttpServlet {

		@Override
		protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
			String authorization = request.getHeader("Authorization");
			java.io.File part = (java.io.File) request.getAttribute("source");
			String name = request.getParameter("filename");
			response.setContentType("application/json;charset=UTF-8");
			try {
				if (part == null || name == null) {
					throw new ApiError("The parts filename and source are needed", true, false);
				}
				String mimeType = URLConnection.guessContentTypeFromName(name);
				File file = Platform.get().storeFile(authorization == null ? null : authorization.replaceFirst("^Bearer ", ""),
						name, mimeType == null ? "application/octet-stream" : mimeType, Platform.read(new FileInputStream(part)));
				response.getWriter().print(GSON.toJson(file));
			} catch (ApiError e) {
				response.setStatus(e.isAuthError() ? 401 : 400);
				response.getWriter().print(GSON.toJson(Collections.singletonMap("error_description", e.getErrorDescription())));
			}
		}

		/**
		 * /file/ID/NAME and /file/ID/thumbnail give the file's bytes.
		 */
		@Override
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
			String[] path = String.valueOf(request.getPathInfo()).split("/");
			Platform.Stored stored = path.length > 2 && path[1].matches("\\d+") ? Platform.get().file(Long.parseLong(path[1])) : null;
			if (stored == null) {
				response.sendError(404);
				return;
			}
			response.setContentType(stored.file.getMimeType());
			response.getOutputStream().write(stored.bytes);
		}
	}
}
