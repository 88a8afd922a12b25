/*
 * Polls every portal for its /Portal statistics, turns each reported socket into a RunNode, and
 * builds the OverlayNodes of one overlay ID with edges resolved by physical address. refresh
 * replaces the node list and calls select. select fills phyNodes with every node of the chosen ID
 * and active_nodes with the running ones, which findClosest searches. setGeographic and setLogical
 * choose whether findClosest measures on map positions or on logical addresses.
 */
package gui;

import hypercast.MonitorAndControl.I_Monitor;
import hypercast.MonitorAndControl.MonMessage;
import hypercast.MonitorAndControl.NoSuchPortalException;
import hypercast.util.XmlUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import runcontrol.RunControl;

/**
 * The overlay as the portals report it: a RunNode per socket, and the OverlayNodes of the chosen
 * overlay ID with their neighbours.
 */
class RunNetwork {
  static Color phyNodeColor = Color.black;
  static Color edgeColor = Color.darkGray;

  private RunControl runControl;
  /**
   * questSent counts every query sent and replyReceived only answered ones, so their difference is
   * the number of unanswered queries over all refreshes.
   */
  int questSent;
  int replyReceived;

  // RunNodes of every overlay, as last reported
  private Vector allNodes = new Vector();
  private Vector overlayIDs = new Vector();
  private String overlayID;
  private Vector phyNodes = new Vector();
  // one OverlayNode a physical address, kept across refreshes so that a selection stays
  private Hashtable overlayNodes = new Hashtable();
  Vector active_nodes = new Vector();

  // map used by findClosest between setGeographic and setLogical
  private Map geoMap;

  RunNetwork(RunControl runControl) {
    this.runControl = runControl;
  }

  /**
   * Parses text of the form a,b with spaces allowed round either number: " 12.5, 40" gives {12.5,
   * 40}. A missing comma or a bad number throws, which ends refresh before allNodes is replaced.
   */
  private static float[] pair(String text) {
    StringTokenizer st = new StringTokenizer(text, ",");
    return new float[] {Float.parseFloat(st.nextToken().trim()),
                        Float.parseFloat(st.nextToken().trim())};
  }

  private static String text(Element context, String path) {
    return XmlUtil.getScalarValue(XmlUtil.findElement(context, path)).trim();
  }

  /**
   * Asks every portal for its statistics. The nodes of a portal that does not answer stay, marked
   * DEAD.
   */
  synchronized void refresh() throws NoSuchPortalException {
    I_Monitor m = runControl.getMonitor();
    int[] portals = m.getAllPortalIndices();
    Vector nodes = new Vector();
    for (int p = 0; p < portals.length; p++) {
      MonMessage query = m.createGetRequest();
      query.addStat(XmlUtil.createXPath("/Portal"), null);
      questSent++;
      MonMessage reply = runControl.getCommandRunner().sendQuery(portals[p], query);
      // An unanswered portal keeps its nodes from the last refresh, marked DEAD, so they stay in
      // phyNodes but drop out of active_nodes.
      if (reply == null || reply.isStatError(0)) {
        for (int i = 0; i < allNodes.size(); i++) {
          RunNode node = (RunNode) allNodes.elementAt(i);
          if (node.portalIndex == portals[p]) {
            node.setStatus(RunNode.DEAD);
            nodes.addElement(node);
          }
        }
        continue;
      }
      replyReceived++;
      // Host name and geographic address belong to the portal, so every socket of one portal gets
      // the same ones; logical coordinates are truncated below, "150.7,20.2" becoming (150, 20).
      Element portal = reply.getStatValue(0);
      String hostName = text(portal, "HostName");
      float[] geo = pair(text(portal, "GeoAddress"));
      NodeList sockets = portal.getElementsByTagName("Socket");
      for (int i = 0; i < sockets.getLength(); i++) {
        Element socket = (Element) sockets.item(i);
        float[] xy = pair(text(socket, "Node/LogicalAddress"));
        Vector neighbors = new Vector();
        NodeList list = socket.getElementsByTagName("Neighbor");
        for (int j = 0; j < list.getLength(); j++) {
          neighbors.addElement(list.item(j).getTextContent().trim());
        }
        String id = text(socket, "OverlayID");
        if (!overlayIDs.contains(id)) {
          overlayIDs.addElement(id);
        }
        nodes.addElement(new RunNode(portals[p], hostName,
            new GeoAddress(geo[0], geo[1]), text(socket, "Node/PhysicalAddress"),
            text(socket, "Node/Name"), new XYAddress((int) xy[0], (int) xy[1]), id, neighbors));
      }
    }
    // The new list replaces the old only after every portal was handled, so an exception part way
    // leaves the previous nodes in place.
    allNodes = nodes;
    select();
  }

  /** Builds the OverlayNodes of the chosen overlay ID, the first one seen until one is set. */
  private synchronized void select() {
    // The first ID ever seen becomes the default; a chosen ID is kept even when no node reports it
    // any more, which leaves both lists empty.
    if (overlayID == null && overlayIDs.size() > 0) {
      overlayID = (String) overlayIDs.elementAt(0);
    }
    Vector nodes = new Vector();
    Vector active = new Vector();
    Hashtable byAddress = new Hashtable();
    for (int i = 0; i < allNodes.size(); i++) {
      RunNode node = (RunNode) allNodes.elementAt(i);
      if (node.overlayID.equals(overlayID)) {
        // OverlayNodes are reused by physical address across refreshes, and setProtocol clears
        // their neighbours, so the edges below are built afresh each time rather than added to old
        // ones.
        OverlayNode pnode = (OverlayNode) overlayNodes.get(node.physicalAddress);
        if (pnode == null) {
          pnode = new OverlayNode(node);
          overlayNodes.put(node.physicalAddress, pnode);
        }
        pnode.setProtocol(node);
        nodes.addElement(pnode);
        byAddress.put(node.physicalAddress, pnode);
        if (node.running) {
          active.addElement(pnode);
        }
      }
    }
    // A second pass, once byAddress holds every node of the overlay, so a neighbour listed after
    // the node is still found; addresses not in this overlay are skipped.
    for (int i = 0; i < nodes.size(); i++) {
      OverlayNode pnode = (OverlayNode) nodes.elementAt(i);
      Vector neighbors = ((RunNode) pnode.getProtocol()).neighbors;
      for (int j = 0; j < neighbors.size(); j++) {
        OverlayNode nb = (OverlayNode) byAddress.get(neighbors.elementAt(j));
        if (nb != null) {
          pnode.addLogicalNeighbor(nb, edgeColor, 1);
        }
      }
    }
    phyNodes = nodes;
    active_nodes = active;
  }

  Vector getPhyNodes() {
    return phyNodes;
  }

  int getRunningNodesCount() {
    return active_nodes.size();
  }

  String getOverlayID() {
    return overlayID;
  }

  void setOverlayID(String id) {
    overlayID = id;
    select();
  }

  Vector getOverlayIDs() {
    return overlayIDs;
  }

  private static double distance(XYAddress a, XYAddress b) {
    return Math.hypot(a.getX() - b.getX(), a.getY() - b.getY());
  }

  /** root for root, else the neighbour of node nearest to root by logical address. */
  OverlayNode getLogicalNextHop(OverlayNode node, OverlayNode root) {
    // Greedy step: the neighbour whose logical address is nearest root, the first on a tie, or
    // null when node has none. Root at (0,0) with neighbours at (3,4) and (6,8) picks (3,4),
    // distance 5 against 10.
    if (node == root) {
      return root;
    }
    OverlayNode best = null;
    for (Enumeration e = node.getLogicalNeighbor(); e.hasMoreElements(); ) {
      OverlayNode nb = (OverlayNode) e.nextElement();
      if (best == null
          || distance(nb.getAddress(), root.getAddress())
             < distance(best.getAddress(), root.getAddress())) {
        best = nb;
      }
    }
    return best;
  }

  void setGeographic(Map map, float scale) {
    geoMap = map;
  }

  void setLogical() {
    geoMap = null;
  }

  /** The running node nearest to address within maxDistance, or null. */
  OverlayNode findClosest(XYAddress address, int maxDistance) {
    OverlayNode closest = null;
    // Starting at maxDistance means a farther node is never chosen; with <= a node exactly at
    // maxDistance counts and a later node at an equal distance wins. Distances 7 then 4 with
    // maxDistance 10 pick the second.
    double best = maxDistance;
    Vector nodes = active_nodes;
    for (int i = 0; i < nodes.size(); i++) {
      OverlayNode pnode = (OverlayNode) nodes.elementAt(i);
      XYAddress position = geoMap == null ? pnode.getAddress()
        : geoMap.getPositionOnMap(((RunNode) pnode.getProtocol()).getGeoAddress());
      double d = distance(position, address);
      if (d <= best) {
        best = d;
        closest = pnode;
      }
    }
    return closest;
  }

  /** The logical view's background: light grid lines every 100 logical units. */
  void paint(Graphics g, int viewX, int viewY, float scale) {
    // The panel lies within the screen.
    Dimension bounds = Toolkit.getDefaultToolkit().getScreenSize();
    g.setColor(new Color(225, 225, 225));
    // For a non-negative viewX the first line is the multiple of 100 at or before it: viewX 250
    // gives 200, drawn at -50*scale just off the left edge; lines stop once past the screen width.
    for (int x = viewX / 100 * 100; (x - viewX) * scale <= bounds.width; x += 100) {
      g.drawLine((int) ((x - viewX) * scale), 0, (int) ((x - viewX) * scale), bounds.height);
    }
    for (int y = viewY / 100 * 100; (y - viewY) * scale <= bounds.height; y += 100) {
      g.drawLine(0, (int) ((y - viewY) * scale), bounds.width, (int) ((y - viewY) * scale));
    }
  }
}
