package gui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.image.BufferedImage;

/**
 * A map of a region between two corners. The map art is missing, so the image is a blank
 * placeholder of PIXELS_PER_DEGREE pixels a degree, with the map's name in its corner.
 */
class Map {
  static final int PIXELS_PER_DEGREE = 4;

  private String name;
  GeoAddress upleft;
  GeoAddress downright;
  private BufferedImage image;

  Map(String name, GeoAddress upleft, GeoAddress downright) {
    this.name = name;
    this.upleft = upleft;
    this.downright = downright;
    image = new BufferedImage(
        (int) ((downright.longitude - upleft.longitude) * PIXELS_PER_DEGREE),
        (int) ((upleft.latitude - downright.latitude) * PIXELS_PER_DEGREE),
        BufferedImage.TYPE_INT_RGB);
    Graphics g = image.getGraphics();
    g.setColor(new Color(225, 235, 245));
    g.fillRect(0, 0, getWidth(), getHeight());
    g.setColor(Color.gray);
    g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
    g.drawString(name, 8, 20);
    g.dispose();
  }

  String getName() {
    return name;
  }

  Image getImage() {
    return image;
  }

  int getWidth() {
    return image.getWidth();
  }

  int getHeight() {
    return image.getHeight();
  }

  /** Where the position lies on the image; longitude and latitude map linearly. */
  XYAddress getPositionOnMap(GeoAddress geo) {
    return new XYAddress(
        (int) ((geo.longitude - upleft.longitude) * getWidth()
               / (downright.longitude - upleft.longitude)),
        (int) ((upleft.latitude - geo.latitude) * getHeight()
               / (upleft.latitude - downright.latitude)));
  }

  boolean contains(GeoAddress geo) {
    return geo.longitude >= upleft.longitude && geo.longitude <= downright.longitude
      && geo.latitude <= upleft.latitude && geo.latitude >= downright.latitude;
  }

  // The effective region is the whole image.
  Point getEffStartPoint() {
    return new Point(0, 0);
  }

  int getEffWidth() {
    return getWidth();
  }

  int getEffHeight() {
    return getHeight();
  }
}
