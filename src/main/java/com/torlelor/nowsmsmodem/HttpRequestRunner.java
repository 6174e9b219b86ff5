/*
 * Sends one HTTP request over a client connection the caller has already bound, and returns the
 * response; the connection is neither opened nor closed here, so the caller keeps it.
 */
package com.torlelor.nowsmsmodem;

import java.io.IOException;

import org.apache.http.HttpClientConnection;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.HttpCoreContext;
import org.apache.http.protocol.HttpProcessor;
import org.apache.http.protocol.HttpRequestExecutor;
import org.apache.http.protocol.ImmutableHttpProcessor;
import org.apache.http.protocol.RequestContent;
import org.apache.http.protocol.RequestTargetHost;

/**
 * Sends a request over a client connection that is already bound to its socket.
 */
class HttpRequestRunner {

	public HttpResponse execute(HttpRequest request, HttpHost host, HttpClientConnection connection)
			throws IOException, HttpException {
		// RequestContent sets Content-Length or Transfer-Encoding from the entity, and
		// RequestTargetHost sets Host from the context's target host, so the host must be put in
		// the context before preProcess.
		HttpProcessor processor = new ImmutableHttpProcessor(new RequestContent(), new RequestTargetHost());
		HttpRequestExecutor executor = new HttpRequestExecutor();
		HttpCoreContext context = HttpCoreContext.create();
		context.setTargetHost(host);
		executor.preProcess(request, processor, context);
		HttpResponse response = executor.execute(request, connection, context);
		executor.postProcess(response, processor, context);
		return response;
	}
}
