// Stand-in for the monitor library's message class (the library is not to be had).
package hypercast.MonitorAndControl;

import hypercast.util.XmlUtil;

import java.io.IOException;
import java.text.ParseException;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A set request, a get request or a reply: an ordered list of stats, each a path, a value
 * element (none in a get request) and an error flag. As text:
 * <MonMessage type="set"><Stat path="..." error="false">value</Stat>...</MonMessage>
 */
public class MonMessage {
  public static final String SET = "set";
  public static final String GET = "get";
  public static final String REPLY = "reply";

  private String type;
  private Vector paths = new Vector();
  private Vector values = new Vector();
  private Vector errors = new Vector();

  public MonMessage(String type) {
    this.type = type;
  }

  public String getType() {
    return type;
  }

  public void addStat(String path, Element value) {
    addStat(path, value, false);
  }

  public void addStat(String path, Element value, boolean error) {
    paths.addElement(path);
    values.addElement(value);
    errors.addElement(Boolean.valueOf(error));
  }

  public int getStatsCount() {
    return paths.size();
  }

  public String getStatPath(int i) {
    return (String) paths.elementAt(i);
  }

  public Element getStatValue(int i) {
    return (Element) values.elementAt(i);
  }

  public Element getStatValue(String path) {
    return getStatValue(paths.indexOf(path));
  }

  public boolean isStatError(int i) {
    return ((Boolean) errors.elementAt(i)).booleanValue();
  }

  public boolean isStatError(String path) {
    return isStatError(paths.indexOf(path));
  }

  public String toString() {
    Document doc = XmlUtil.createDocument();
    Element root = doc.createElement("MonMessage");
    root.setAttribute("type", type);
    doc.appendChild(root);
    for (int i = 0; i < getStatsCount(); i++) {
      Element stat = doc.createElement("Stat");
      stat.setAttribute("path", getStatPath(i));
      stat.setAttribute("error", String.valueOf(isStatError(i)));
      if (getStatValue(i) != null) {
        stat.appendChild(doc.importNode(getStatValue(i), true));
      }
      root.appendChild(stat);
    }
    return XmlUtil.toText(doc);
  }

  public static MonMessage parse(String text) throws ParseException, IOException {
    Element root = XmlUtil.parseDocument(text).getDocumentElement();
    MonMessage msg = new MonMessage(root.getAttribute("type"));
    for (Node stat = root.getFirstChild(); stat != null; stat = stat.getNextSibling()) {
      Node value = stat.getFirstChild();
      while (value != null && value.getNodeType() != Node.ELEMENT_NODE) {
        value = value.getNextSibling();
      }
      Element el = (Element) stat;
      msg.addStat(el.getAttribute("path"), (Element) value,
                  Boolean.parseBoolean(el.getAttribute("error")));
    }
    return msg;
  }
}
