package feedservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the feed service, which can't be had here: serves a feed file at the app's feed
 * path and every other path from a folder, on a port of this machine. The file is read at each
 * request, so a changed file is served at once. useAsProxy points this process's http requests,
 * the app's fixed service address among them, at it.
 */
public final class FeedService {

   public static final String FEED_PATH = "/fileadmin/besen/besenXML.php";

   private final HttpServer mServer;

   public FeedService (final File feed, final File folder) throws IOException {
      mServer = HttpServer.create (new InetSocketAddress (InetAddress.getLoopbackAddress (), 0), 0);
      mServer.createContext ("/", new HttpHandler () {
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
      });
      mServer.start ();
   }

   public void useAsProxy () {
      System.setProperty ("http.proxyHost", mServer.getAddress ().getHostString ());
      System.setProperty ("http.proxyPort", String.valueOf (mServer.getAddress ().getPort ()));
   }

   public void stop () {
      mServer.stop (0);
   }
}
