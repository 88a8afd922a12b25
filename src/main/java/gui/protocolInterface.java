package gui;

import java.awt.Color;

/**
 * How the display window draws a node of a protocol.
 */
interface protocolInterface {
  Color getColor();

  /** 0 circle, 1 triangle, 2 square. */
  int getShape();
}
