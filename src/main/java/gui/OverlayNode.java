package gui;

import java.awt.Color;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A node of the displayed overlay: its RunNode and its logical neighbours, each drawn with its
 * own colour and width.
 */
class OverlayNode {
  private RunNode node;
  private Vector neighbors;
  private Vector colors;
  private Vector widths;

  OverlayNode(RunNode node) {
    setProtocol(node);
  }

  /** Takes the node as last reported, with no neighbours yet. */
  void setProtocol(RunNode node) {
    this.node = node;
    neighbors = new Vector();
    colors = new Vector();
    widths = new Vector();
  }

  protocolInterface getProtocol() {
    return node;
  }

  /** The node's name, or null while it has none. */
  String getName() {
    return node.name.length() == 0 ? null : node.name;
  }

  XYAddress getAddress() {
    return node.logicalAddress;
  }

  void addLogicalNeighbor(OverlayNode neighbor, Color color, int width) {
    neighbors.addElement(neighbor);
    colors.addElement(color);
    widths.addElement(Integer.valueOf(width));
  }

  Enumeration getLogicalNeighbor() {
    return neighbors.elements();
  }

  Enumeration getLogicalColor() {
    return colors.elements();
  }

  Enumeration getLogicalWidth() {
    return widths.elements();
  }
}
