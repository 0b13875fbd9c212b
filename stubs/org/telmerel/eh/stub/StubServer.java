// Stand-in for the app's REST server, for tests and the start example: HTTPS on localhost:18443
// with the certificate src/main/assets/telmerel_cert.pem (its key is stubs/stub-key.pem); it hands
// each request to a StubStore. main() runs it on its own.
package org.telmerel.eh.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
  public static final int PORT = 18443;
  private final Path dir;
  private final StubStore store;
  private HttpsServer server;
  private ExecutorService pool;

  /** Reads its files from the folder named by the property telmerel.stubs, by default "stubs". */
  public StubServer() throws IOException {
    this(Paths.get(System.getProperty("telmerel.stubs", "stubs")));
  }

  public StubServer(Path dir) throws IOException {
    this.dir = dir;
    store = new StubStore(dir.resolve("stub-data.json"));
  }

  public StubStore store() {
    return store;
  }

  public synchronized StubServer start() throws Exception {
    // The default provider's context: Conscrypt under Robolectric, SunJSSE in a plain JVM.
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    pool = Executors.newCachedThreadPool();
    server.setExecutor(pool);
    server.createContext("/", this::handle);
    server.start();
    return this;
  }

  public synchronized void stop() {
    if (server != null) {
      server.stop(0);
      pool.shutdownNow();
      server = null;
    }
  }

  private void handle(HttpExchange ex) throws IOException {
    StubStore.Reply reply;
    try {
      String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      reply = store.answer(ex.getRequestMethod(), ex.getRequestURI(),
          ex.getRequestHeaders().getFirst("Authorization"), body);
    } catch (StubStore.Fail e) {
      reply = new StubStore.Reply(e.code, "text/plain", e.getMessage().getBytes(StandardCharsets.UTF_8));
    } catch (RuntimeException e) {
      reply = new StubStore.Reply(400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
    } catch (Exception e) {
      reply = new StubStore.Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
    }
    ex.getResponseHeaders().set("Content-Type", reply.type);
    ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(reply.body);
    }
    ex.close();
  }

  private KeyManager[] keyManagers() throws Exception {
    String pem = new String(Files.readAllBytes(dir.resolve("stub-key.pem")), StandardCharsets.US_ASCII);
    String begin = "-----BEGIN PRIVATE KEY-----";
    String base64 = pem.substring(pem.indexOf(begin) + begin.length(), pem.indexOf("-----END")).replaceAll("\\s", "");
    PrivateKey key = KeyFactory.getInstance("RSA")
        .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64)));
    Certificate cert;
    Path certFile = dir.toAbsolutePath().getParent().resolve("src/main/assets/telmerel_cert.pem");
    try (InputStream in = Files.newInputStream(certFile)) {
      cert = CertificateFactory.getInstance("X.509").generateCertificate(in);
    }
    char[] password = "stub".toCharArray();
    KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
    keyStore.load(null, null);
    keyStore.setKeyEntry("stub", key, password, new Certificate[] {cert});
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keyStore, password);
    return kmf.getKeyManagers();
  }

  public static void main(String[] args) throws Exception {
    StubServer stub = new StubServer().start();
    Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
    System.out.println("Stand-in server on https://localhost:" + PORT + "/ (Ctrl+C stops it)");
  }
}
