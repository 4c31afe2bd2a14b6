package feedservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the feed service, which can't be had here: serves a feed file at the app's feed
 * path and every other path from a folder, on a port of this machine, over http and over https
 * with the certificate for the service's host that the build makes in KEYSTORE. The file is read
 * at each request, so a changed file is served at once. useAsProxy points this process's http and
 * https requests, the app's fixed service address among them, at it, and has https trust that
 * certificate.
 */
public final class FeedService {

   public static final String FEED_PATH = "/fileadmin/besen/besenXML.php";
   public static final String KEYSTORE = "target/feedservice.p12";
   private static final char[] PASSWORD = "feedservice".toCharArray ();

   private final HttpServer mServer;
   private final HttpsServer mSecureServer;
   /** The https proxy: answers CONNECT and passes the tunnel's bytes on to mSecureServer. */
   private final ServerSocket mTunnel;

   public FeedService (final File feed, final File folder) throws IOException, GeneralSecurityException {
      HttpHandler handler = new HttpHandler () {
         @Override
         public void handle (HttpExchange exchange) throws IOException {
            String path = exchange.getRequestURI ().getPath ();
            File file = FEED_PATH.equals (path) ? feed : new File (folder, path);
            if (file.isFile ()) {
               byte[] body = Files.readAllBytes (file.toPath ());
               exchange.sendResponseHeaders (200, body.length);
               OutputStream out = exchange.getResponseBody ();
               out.write (body);
               out.close ();
            } else {
               exchange.sendResponseHeaders (404, -1);
            }
            exchange.close ();
         }
      };
      mServer = HttpServer.create (new InetSocketAddress (InetAddress.getLoopbackAddress (), 0), 0);
      mServer.createContext ("/", handler);
      mServer.start ();

      KeyStore keys = KeyStore.getInstance ("PKCS12");
      try (InputStream in = new FileInputStream (KEYSTORE)) {
         keys.load (in, PASSWORD);
      }
      KeyManagerFactory kmf = KeyManagerFactory.getInstance (KeyManagerFactory.getDefaultAlgorithm ());
      kmf.init (keys, PASSWORD);
      SSLContext tls = SSLContext.getInstance ("TLS");
      tls.init (kmf.getKeyManagers (), null, null);
      mSecureServer = HttpsServer.create (new InetSocketAddress (InetAddress.getLoopbackAddress (), 0), 0);
      mSecureServer.setHttpsConfigurator (new HttpsConfigurator (tls));
      mSecureServer.createContext ("/", handler);
      mSecureServer.start ();

      mTunnel = new ServerSocket (0, 0, InetAddress.getLoopbackAddress ());
      Thread acceptor = new Thread (new Runnable () {
         @Override
         public void run () {
            try {
               while (true) {
                  Socket client = mTunnel.accept ();
                  try {
                     tunnel (client);
                  } catch (IOException e) {
                     client.close ();
                  }
               }
            } catch (IOException stopped) {
            }
         }
      });
      acceptor.setDaemon (true);
      acceptor.start ();
   }

   /** Reads the CONNECT request's head, answers it and joins the client to the https server. */
   private void tunnel (Socket client) throws IOException {
      InputStream in = client.getInputStream ();
      for (int c, matched = 0; matched < 4 && (c = in.read ()) >= 0; ) {
         matched = c == "\r\n\r\n".charAt (matched) ? matched + 1 : (c == '\r' ? 1 : 0);
      }
      client.getOutputStream ().write ("HTTP/1.1 200 Connection established\r\n\r\n".getBytes (StandardCharsets.US_ASCII));
      Socket server = new Socket (mSecureServer.getAddress ().getAddress (), mSecureServer.getAddress ().getPort ());
      pipe (in, server.getOutputStream (), server);
      pipe (server.getInputStream (), client.getOutputStream (), client);
   }

   /** Copies from one side to the other until either closes, then closes the receiving side. */
   private static void pipe (final InputStream from, final OutputStream to, final Socket target) {
      Thread copier = new Thread (new Runnable () {
         @Override
         public void run () {
            byte[] buffer = new byte[8192];
            try {
               for (int n; (n = from.read (buffer)) >= 0; ) {
                  to.write (buffer, 0, n);
                  to.flush ();
               }
            } catch (IOException closed) {
            }
            try {
               target.close ();
            } catch (IOException ignored) {
            }
         }
      });
      copier.setDaemon (true);
      copier.start ();
   }

   public void useAsProxy () {
      System.setProperty ("http.proxyHost", mServer.getAddress ().getHostString ());
      System.setProperty ("http.proxyPort", String.valueOf (mServer.getAddress ().getPort ()));
      System.setProperty ("https.proxyHost", mTunnel.getInetAddress ().getHostAddress ());
      System.setProperty ("https.proxyPort", String.valueOf (mTunnel.getLocalPort ()));
      System.setProperty ("javax.net.ssl.trustStore", KEYSTORE);
      System.setProperty ("javax.net.ssl.trustStorePassword", new String (PASSWORD));
   }

   public void stop () {
      mServer.stop (0);
      mSecureServer.stop (0);
      try {
         mTunnel.close ();
      } catch (IOException ignored) {
      }
   }
}
