/*
 * Holds one socket's report from refresh, including the physical addresses of its neighbours,
 * which RunNetwork.select matches against other nodes. It also supplies the search match, the
 * detail text, and the colour and shape the node is drawn with.
 */
package gui;

import java.awt.Color;
import java.util.Vector;

/**
 * One overlay socket as its portal last reported it.
 */
class RunNode implements protocolInterface {
  static final int RUNNING = 0;
  static final int DEAD = 1;

  int portalIndex;
  String hostName;
  GeoAddress geoAddress;
  String physicalAddress;
  String name;
  XYAddress logicalAddress;
  String overlayID;
  // physical addresses of the neighbours
  Vector neighbors;
  boolean running;

  RunNode(int portalIndex, String hostName, GeoAddress geoAddress, String physicalAddress,
          String name, XYAddress logicalAddress, String overlayID, Vector neighbors) {
    this.portalIndex = portalIndex;
    this.hostName = hostName;
    this.geoAddress = geoAddress;
    this.physicalAddress = physicalAddress;
    this.name = name;
    this.logicalAddress = logicalAddress;
    this.overlayID = overlayID;
    this.neighbors = neighbors;
    setStatus(RUNNING);
  }

  /**
   * Any status other than RUNNING counts as dead; a node starts running, and refresh marks it DEAD
   * when its portal stops answering.
   */
  void setStatus(int status) {
    running = status == RUNNING;
  }

  int getPortalIndex() {
    return portalIndex;
  }

  String getHostName() {
    return hostName;
  }

  GeoAddress getGeoAddress() {
    return geoAddress;
  }

  String getPhysicalNetworkAddress() {
    return physicalAddress;
  }

  boolean matchSearch(String text) {
    // A case-sensitive substring match on name, host name or physical address; empty text matches
    // every node.
    return name.contains(text) || hostName.contains(text) || physicalAddress.contains(text);
  }

  String getDetails() {
    return "Node " + name + " at " + physicalAddress + " (portal " + portalIndex + ", host "
      + hostName + ", " + (running ? "RUNNING" : "DEAD") + ")\n"
      + "logical address " + logicalAddress.getX() + "," + logicalAddress.getY()
      + ", overlay ID " + overlayID + "\n"
      + "geographic address " + geoAddress.longitude + "," + geoAddress.latitude;
  }

  public Color getColor() {
    return Color.green;
  }

  public int getShape() {
    // Shape 0 is a circle, so every RunNode is drawn as a green circle.
    return 0;
  }
}
