// Not an SDK class. Part of the stand-in for the Twilio Conversations service: serves the media
// store over HTTPS on localhost, in-process, for the temporary URLs that
// ConversationsClient.getTemporaryContentUrlsForMediaSids hands out (the app fetches them with an
// HttpsURLConnection). Its key is the localhost key of the run's key store: the file named by
// javax.net.ssl.keyStore, or else javax.net.ssl.trustStore (the build's PKCS12 store holds the
// localhost key pair and is the trust store of the tests), password from the matching
// *Password property or "changeit".
package com.twilio.conversations;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class MediaServer {

    private static final long LIFETIME = 5 * 60 * 1000;

    private static HttpsServer server;
    private static final HashMap<String, Media> links = new HashMap<>();
    private static final HashMap<String, Long> expiries = new HashMap<>();

    private MediaServer() {
    }

    static synchronized String temporaryUrl(Media media) throws Exception {
        if (server == null)
            start();
        String key = UUID.randomUUID().toString().replace("-", "");
        links.put(key, media);
        expiries.put(key, System.currentTimeMillis() + LIFETIME);
        return "https://localhost:" + server.getAddress().getPort() + "/media/" + key;
    }

    static synchronized void stop() {
        if (server != null)
            server.stop(0);
        server = null;
        links.clear();
        expiries.clear();
    }

    private static synchronized Media lookup(String key) {
        Long expiry = expiries.get(key);
        if (expiry == null || expiry < System.currentTimeMillis())
            return null;
        return links.get(key);
    }

    private static void start() throws Exception {
        String storeProperty = System.getProperty("javax.net.ssl.keyStore") != null
                ? "javax.net.ssl.keyStore" : "javax.net.ssl.trustStore";
        String path = System.getProperty(storeProperty);
        if (path == null)
            throw new IllegalStateException("no javax.net.ssl.keyStore or trustStore with the localhost key");
        char[] password = System.getProperty(storeProperty + "Password", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance(System.getProperty(storeProperty + "Type", "PKCS12"));
        try (InputStream in = new FileInputStream(path)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/media/", MediaServer::handle);
        // The server's dispatcher thread takes the daemon state of the thread that starts it, so
        // it is started from a daemon thread and never keeps the process alive.
        Thread starter = new Thread(https::start);
        starter.setDaemon(true);
        starter.start();
        starter.join();
        server = https;
    }

    private static void handle(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        Media media = lookup(path.substring(path.lastIndexOf('/') + 1));
        if (media == null || !"GET".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", media.contentType);
        exchange.sendResponseHeaders(200, media.size == 0 ? -1 : media.size);
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(media.file.toPath(), out);
        }
    }
}
