/*
 * Runs a loopback HTTP server that answers fixed bodies at fixed paths. The constructor binds and
 * starts it. serve registers paths and can be chained. url builds addresses from the port actually
 * bound. close stops the server at once, so a try-with-resources block frees a fixed port before
 * the next test binds it.
 */
package com.MiviVan;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * A JDK HTTP server on 127.0.0.1 for the tests: serve(path, type, body) answers GET path with
 * that content type and body; url(path) is the address to hand to the code under test. The
 * screens' track arrays name MEDIA_PORT, so tests of those entries start it on that port.
 */
final class LocalHttp implements AutoCloseable
{
    static final int MEDIA_PORT = 8765;

    private final HttpServer server;

    LocalHttp() throws IOException
    {
        // Port 0 lets the system pick any free port, which url then reports.
        this(0);
    }

    LocalHttp(int port) throws IOException
    {
        server = bind(port);
        server.start();
    }

    /**
     * Another test run on this machine may still hold a fixed port: wait for it a while.
     */
    private static HttpServer bind(int port) throws IOException
    {
        for (int attempt = 0; ; attempt++)
        {
            try
            {
                return HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            }
            catch (java.net.BindException e)
            {
                // A system-chosen port is never retried. A fixed port is retried up to 300 times
                // at 200 ms each, about a minute, before the bind error is thrown.
                if (port == 0 || attempt == 300)
                    throw e;
                try
                {
                    Thread.sleep(200);
                }
                catch (InterruptedException interrupted)
                {
                    throw e;
                }
            }
        }
    }

    LocalHttp serve(String path, String contentType, byte[] body)
    {
        server.createContext(path, exchange ->
        {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // The body's byte count is sent as the content length. The JDK server would treat a
            // count of 0 as a chunked response.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        return this;
    }

    String url(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close()
    {
        server.stop(0);
    }
}
