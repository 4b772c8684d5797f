// Stand-in host: the platform's file server, serving the file service's files over HTTP on a
// loopback port (started on first use), so a file URL that a client hands in can be fetched.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;

public final class FileServer {
    private static HttpServer server;

    private FileServer() {
    }

    /**
     * The download URL of a file stored in the file service, in the platform's attachment form
     * (as AttachmentServiceHelper's): <root>attachment/download.do?path=<path>.
     */
    public static String url(String storedPath) {
        return root() + FileService.downloadUrl(storedPath);
    }

    /** The server's root URL, http://127.0.0.1:<port>/. */
    public static synchronized String root() {
        if (server == null) {
            // started from a daemon thread, so the server's threads are daemons and never keep the JVM alive
            Thread starter = new Thread(FileServer::start);
            starter.setDaemon(true);
            starter.start();
            try {
                starter.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (server == null) {
                throw new IllegalStateException("file server not started");
            }
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private static void start() {
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            s.createContext("/attachment/download.do", FileServer::download);
            s.start();
            server = s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void download(HttpExchange exchange) throws IOException {
        try (exchange) {
            InputStream in;
            try {
                in = FileServiceFactory.getAttachmentFileService().getInputStream("?" + exchange.getRequestURI().getRawQuery());
            } catch (RuntimeException e) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.sendResponseHeaders(200, 0);
            try (InputStream src = in; OutputStream out = exchange.getResponseBody()) {
                src.transferTo(out);
            }
        }
    }
}
