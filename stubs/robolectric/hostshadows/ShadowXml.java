package hostshadows;

import android.util.Xml;

import java.io.IOException;
import java.io.Reader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Stand-in for the device's native Expat parser, which Robolectric's host lacks: Xml.parse hands
 * on to the JDK's namespace-aware SAX parser.
 */
@Implements (Xml.class)
public class ShadowXml {

   @Implementation
   protected static void parse (Reader in, ContentHandler contentHandler) throws IOException, SAXException {
      SAXParserFactory factory = SAXParserFactory.newInstance ();
      factory.setNamespaceAware (true);
      try {
         XMLReader reader = factory.newSAXParser ().getXMLReader ();
         reader.setContentHandler (contentHandler);
         reader.parse (new InputSource (in));
      } catch (ParserConfigurationException e) {
         // Parser set-up failure reaches callers as a SAXException, which with IOException is all
         // that Xml.parse declares.
         throw new SAXException (e);
      }
   }
}
