package com.MiviVan;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * A JDK HTTP server on 127.0.0.1 for the tests: serve(path, type, body) answers GET path with
 * that content type and body; url(path) is the address to hand to the code under test.
 */
final class LocalHttp implements AutoCloseable
{
    private final HttpServer server;

    LocalHttp() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    LocalHttp serve(String path, String contentType, byte[] body)
    {
        server.createContext(path, exchange ->
        {
            exchange.getResponseHeaders().set("Content-Type", contentType);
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
