// Stand-in for the RunServers (the RunServer program is not to be had): one process serves one
// portal per argument "port:sockets" on the loopback address, e.g.
//   java -cp target/classes runserver.RunServer 9001:4 9002:4
// Each portal answers one MonMessage a TCP connection with a reply MonMessage.
package runserver;

import hypercast.MonitorAndControl.MonMessage;
import hypercast.util.XmlUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One portal and the statistics of its sockets. The portals started together form one overlay
 * network: their live sockets of the same OverlayID are neighbours when no third one lies
 * strictly inside the circle whose diameter joins them.
 */
public class RunServer extends Thread {
  private static Random rand = new Random();

  private ServerSocket server;
  private Document stats;
  private Vector group;
  private boolean killed;

  public static void main(String[] args) throws Exception {
    Vector group = new Vector();
    for (int i = 0; i < args.length; i++) {
      StringTokenizer st = new StringTokenizer(args[i], ":");
      group.addElement(new RunServer(Integer.parseInt(st.nextToken()),
                                     Integer.parseInt(st.nextToken()), group));
    }
    for (int i = 0; i < group.size(); i++) {
      ((RunServer) group.elementAt(i)).start();
    }
  }

  private RunServer(int port, int sockets, Vector group) throws Exception {
    this.group = group;
    server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    StringBuffer xml = new StringBuffer("<Portal><HostName>localhost</HostName>"
        + "<GeoAddress>0,0</GeoAddress><KillServer>false</KillServer><Appl><SetName/>");
    for (int i = 1; i <= sockets; i++) {
      xml.append("<Socket><OverlayID>1</OverlayID><Node><LogicalAddress>" + rand.nextInt(1000)
          + "," + rand.nextInt(1000) + "</LogicalAddress><PhysicalAddress>localhost:" + port
          + "/" + i + "</PhysicalAddress><Name/><Neighbors/></Node></Socket>");
    }
    stats = XmlUtil.parseDocument(xml.append("</Appl></Portal>").toString());
  }

  public void run() {
    while (!killed) {
      try (Socket socket = server.accept()) {
        MonMessage request = MonMessage.parse(
            new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        MonMessage reply;
        synchronized (group) {
          reply = answer(request);
        }
        socket.getOutputStream().write(reply.toString().getBytes(StandardCharsets.UTF_8));
      } catch (Exception e) {
        System.err.println("RunServer: " + e);
      }
    }
    try {
      server.close();
    } catch (IOException e) {
      System.err.println("RunServer: " + e);
    }
  }

  private MonMessage answer(MonMessage request) {
    if (request.getType().equals(MonMessage.GET)) {
      updateNeighbors();
    }
    MonMessage reply = new MonMessage(MonMessage.REPLY);
    for (int i = 0; i < request.getStatsCount(); i++) {
      String path = request.getStatPath(i);
      try {
        Element target = XmlUtil.findElement(stats.getDocumentElement(), path);
        if (target == null) {
          throw new IllegalArgumentException("the portal has no statistic " + path);
        }
        if (request.getType().equals(MonMessage.SET)) {
          set(target, request.getStatValue(i));
        }
        reply.addStat(path, (Element) target.cloneNode(true));
      } catch (RuntimeException e) {
        reply.addStat(path, XmlUtil.getXmlValue(stats, path, e.getMessage()), true);
      }
    }
    return reply;
  }

  private void set(Element target, Element value) {
    XmlUtil.setContent(target, value);
    String text = XmlUtil.getScalarValue(target).trim();
    if (target.getNodeName().equals("KillServer") && text.equals("true")) {
      killed = true;
    } else if (target.getNodeName().equals("SetName")) {
      int colon = text.indexOf(':');
      if (colon >= 0) {
        nameSocket(Integer.parseInt(text.substring(0, colon).trim()), text.substring(colon + 1));
      } else {
        StringTokenizer names = new StringTokenizer(text, ",");
        for (int i = 1; names.hasMoreTokens(); i++) {
          nameSocket(i, names.nextToken());
        }
      }
    }
  }

  private void nameSocket(int socket, String name) {
    Element el = XmlUtil.findElement(stats.getDocumentElement(),
                                     "Appl/Socket[" + socket + "]/Node/Name");
    if (el == null) {
      throw new IllegalArgumentException("the portal has no Socket[" + socket + "]");
    }
    el.setTextContent(name);
  }

  private static String text(Element context, String path) {
    return XmlUtil.getScalarValue(XmlUtil.findElement(context, path)).trim();
  }

  /** Recomputes the Neighbors of every live socket of the group. */
  private void updateNeighbors() {
    Vector sockets = new Vector();
    for (int p = 0; p < group.size(); p++) {
      RunServer portal = (RunServer) group.elementAt(p);
      NodeList list = portal.stats.getElementsByTagName("Socket");
      for (int i = 0; i < list.getLength() && !portal.killed; i++) {
        sockets.addElement(list.item(i));
      }
    }
    int n = sockets.size();
    String[] overlay = new String[n];
    String[] address = new String[n];
    double[] x = new double[n];
    double[] y = new double[n];
    Element[] neighbors = new Element[n];
    for (int i = 0; i < n; i++) {
      Element socket = (Element) sockets.elementAt(i);
      overlay[i] = text(socket, "OverlayID");
      address[i] = text(socket, "Node/PhysicalAddress");
      StringTokenizer xy = new StringTokenizer(text(socket, "Node/LogicalAddress"), ",");
      x[i] = Double.parseDouble(xy.nextToken().trim());
      y[i] = Double.parseDouble(xy.nextToken().trim());
      neighbors[i] = XmlUtil.findElement(socket, "Node/Neighbors");
      neighbors[i].setTextContent("");
    }
    for (int a = 0; a < n; a++) {
      for (int b = 0; b < n; b++) {
        boolean gabriel = a != b && overlay[a].equals(overlay[b]);
        for (int c = 0; c < n && gabriel; c++) {
          // c lies strictly inside the circle on the diameter ab when the angle acb is obtuse.
          gabriel = c == a || c == b || !overlay[c].equals(overlay[a])
              || (x[c] - x[a]) * (x[c] - x[b]) + (y[c] - y[a]) * (y[c] - y[b]) >= 0;
        }
        if (gabriel) {
          neighbors[a].appendChild(XmlUtil.getXmlValue(neighbors[a].getOwnerDocument(),
                                                       "Neighbor", address[b]));
        }
      }
    }
  }
}
