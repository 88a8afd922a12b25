// Stand-in for the monitor library's XML helpers (the library is not to be had).
package hypercast.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.ParseException;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * XML helpers. An "XPath" is kept as its text: steps separated by '/', each a name with an
 * optional 1-based index such as Socket[2].
 */
public final class XmlUtil {
  private XmlUtil() {
  }

  private static DocumentBuilder builder() {
    try {
      return DocumentBuilderFactory.newInstance().newDocumentBuilder();
    } catch (ParserConfigurationException e) {
      throw new IllegalStateException(e);
    }
  }

  public static Document createDocument() {
    return builder().newDocument();
  }

  public static Document createDocument(String fileName)
            throws FileNotFoundException, ParseException, IOException {
    File file = new File(fileName);
    if (!file.isFile()) {
      throw new FileNotFoundException("no such file: " + fileName);
    }
    try {
      return builder().parse(file);
    } catch (SAXException e) {
      throw new ParseException(fileName + ": " + e.getMessage(), 0);
    }
  }

  /** Reads a document from XML text. */
  public static Document parseDocument(String text) throws ParseException, IOException {
    try {
      return builder().parse(new InputSource(new StringReader(text)));
    } catch (SAXException e) {
      throw new ParseException(e.getMessage(), 0);
    }
  }

  /** Writes a node as XML text. */
  public static String toText(Node node) {
    try {
      StringWriter out = new StringWriter();
      TransformerFactory.newInstance().newTransformer()
        .transform(new DOMSource(node), new StreamResult(out));
      return out.toString();
    } catch (TransformerException e) {
      throw new IllegalStateException(e);
    }
  }

  public static String createXPath(String path) {
    return path;
  }

  /** An element named after the last step of path, without its index, holding value as text. */
  public static Element getXmlValue(Document doc, String path, String value) {
    String step = path.substring(path.lastIndexOf('/') + 1);
    int bracket = step.indexOf('[');
    Element el = doc.createElement(bracket < 0 ? step : step.substring(0, bracket));
    el.setTextContent(value);
    return el;
  }

  public static String getScalarValue(Element el) {
    return el.getTextContent();
  }

  /** Replaces the children of target by copies of the children of value. */
  public static void setContent(Element target, Element value) {
    while (target.getFirstChild() != null) {
      target.removeChild(target.getFirstChild());
    }
    for (Node child = value.getFirstChild(); child != null; child = child.getNextSibling()) {
      target.appendChild(target.getOwnerDocument().importNode(child, true));
    }
  }

  /**
   * The first element that path names: an absolute path starts at the document of context, a
   * relative one at context itself. Null when there is none.
   */
  public static Element findElement(Node context, String path) {
    Node node = context;
    if (path.startsWith("/")) {
      node = context.getNodeType() == Node.DOCUMENT_NODE ? context : context.getOwnerDocument();
    }
    StringTokenizer steps = new StringTokenizer(path, "/");
    while (node != null && steps.hasMoreTokens()) {
      String step = steps.nextToken();
      int index = 1;
      int bracket = step.indexOf('[');
      if (bracket >= 0) {
        index = Integer.parseInt(step.substring(bracket + 1, step.indexOf(']')));
        step = step.substring(0, bracket);
      }
      Node child = node.getFirstChild();
      while (child != null && !(child.getNodeName().equals(step) && --index == 0)) {
        child = child.getNextSibling();
      }
      node = child;
    }
    return (Element) node;
  }
}
