package gui;

/**
 * A point: a logical address, or a position on a map.
 */
public class XYAddress {
  int x;
  int y;

  public XYAddress(int x, int y) {
    this.x = x;
    this.y = y;
  }

  public int getX() {
    return x;
  }

  public int getY() {
    return y;
  }
}
