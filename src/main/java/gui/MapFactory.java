package gui;

import java.util.Vector;

/**
 * The maps that the geographic view can show; the first one is the world.
 */
class MapFactory {
  private Vector maps = new Vector();

  MapFactory() {
    maps.addElement(new Map("World", new GeoAddress(-180, 90), new GeoAddress(180, -90)));
    maps.addElement(new Map("North America", new GeoAddress(-170, 75), new GeoAddress(-50, 10)));
    maps.addElement(new Map("Europe", new GeoAddress(-25, 72), new GeoAddress(45, 34)));
  }

  int getMapCount() {
    return maps.size();
  }

  Map getMap(int index) {
    return (Map) maps.elementAt(index);
  }

  /** The smallest map that holds both corners, else the world. */
  Map getMap(GeoAddress upleft, GeoAddress downright) {
    Map best = getMap(0);
    for (int i = 1; i < maps.size(); i++) {
      Map m = getMap(i);
      if (m.contains(upleft) && m.contains(downright)
          && m.getWidth() * m.getHeight() < best.getWidth() * best.getHeight()) {
        best = m;
      }
    }
    return best;
  }
}
