/*
 * Checks four rules directly, without a window or portals: stepping through view history, finding
 * the closest running node within a distance in the logical and the geographic layout, picking the
 * next hop toward a root through logical neighbours, and choosing a map from a geographic extent.
 * Nodes are built straight from RunNode data, with the same numbers for their geographic and
 * logical coordinates, so one position serves in either layout.
 */
package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Vector;

import org.junit.Test;

/**
 * The rules that the window's jobs rest on: view history, closest node, next hop toward the root
 * and the map chosen by extent.
 */
public class RulesTest {
  /**
   * Builds a node whose geographic and logical addresses are both (x, y) and whose physical
   * address ends in x.
   */
  private static OverlayNode node(int x, int y) {
    return new OverlayNode(new RunNode(0, "localhost", new GeoAddress(x, y), "localhost:1/" + x,
                                       "", new XYAddress(x, y), "1", new Vector()));
  }

  /**
   * Only the second argument varies; assertSame compares identity, so each call's new object is
   * enough to tell views apart.
   */
  private static View view(int x) {
    return new View(1, x, 0, 0, false, "1");
  }

  @Test
  public void historyWalksBackAndForwardAndDropsWhatFollowsANewView() {
    ViewHistory history = new ViewHistory();
    View a = view(1);
    View b = view(2);
    history.addView(a);
    history.addView(b);
    history.addView(view(3));
    // After a, b and the third view are added, the third is current, so back gives b, then a, and
    // a third back from the oldest gives null.
    assertSame(b, history.back());
    assertSame(a, history.back());
    assertNull(history.back());
    // Forward from a gives b; adding d there must discard the third view, so forward from d is
    // null and back then forward moves between b and d.
    assertSame(b, history.forward());
    View d = view(4);
    history.addView(d);
    assertNull(history.forward());
    assertSame(b, history.back());
    assertSame(d, history.forward());
  }

  @Test
  public void closestRunningNodeWithinTheDistanceByLogicalOrMapPosition() {
    RunNetwork network = new RunNetwork(null);
    OverlayNode near = node(10, 0);
    OverlayNode far = node(-170, 75);
    OverlayNode origin = node(0, 0);
    network.active_nodes.addElement(origin);
    network.active_nodes.addElement(near);
    network.active_nodes.addElement(far);
    // (8, 0) lies 2 from near, within the distance 5; (50, 50) is about 64 from the closest node,
    // so null is expected.
    assertSame(near, network.findClosest(new XYAddress(8, 0), 5));
    assertNull(network.findClosest(new XYAddress(50, 50), 5));

    // On map 1 the test expects far, at (-170, 75), to land within 1 of the point (0, 0); after
    // setLogical, origin is found there again.
    network.setGeographic(new MapFactory().getMap(1), 1);
    assertSame(far, network.findClosest(new XYAddress(0, 0), 1));
    network.setLogical();
    assertSame(origin, network.findClosest(new XYAddress(0, 0), 1));
  }

  @Test
  public void nextHopIsTheNeighbourNearestToTheRoot() {
    RunNetwork network = new RunNetwork(null);
    OverlayNode root = node(0, 0);
    OverlayNode middle = node(10, 0);
    OverlayNode end = node(20, 0);
    OverlayNode side = node(20, 30);
    // side is added before middle, so the expected hop is not simply the first neighbour: middle
    // is 10 from the root and side about 36.
    end.addLogicalNeighbor(side, RunNetwork.edgeColor, 1);
    end.addLogicalNeighbor(middle, RunNetwork.edgeColor, 1);
    middle.addLogicalNeighbor(root, RunNetwork.edgeColor, 1);
    assertSame(root, network.getLogicalNextHop(root, root));
    assertSame(middle, network.getLogicalNextHop(end, root));
    assertSame(root, network.getLogicalNextHop(middle, root));
  }

  @Test
  public void mapIsTheSmallestHoldingTheExtentElseTheWorld() {
    MapFactory factory = new MapFactory();
    // The extent from (-120, 45) to (-78, 30) gives North America, a box inside it gives the same
    // object, a box in Europe gives Europe, and a box spanning both falls back to map 0.
    Map northAmerica = factory.getMap(new GeoAddress(-120, 45), new GeoAddress(-78, 30));
    assertEquals("North America", northAmerica.getName());
    assertSame(northAmerica, factory.getMap(new GeoAddress(-100, 50), new GeoAddress(-90, 40)));
    assertEquals("Europe", factory.getMap(new GeoAddress(-10, 60), new GeoAddress(20, 40)).getName());
    assertSame(factory.getMap(0), factory.getMap(new GeoAddress(-78, 50), new GeoAddress(10, 38)));
    // The test holds that (-50, 10) maps to (width, height), the bottom-right corner of the North
    // America map.
    XYAddress corner = northAmerica.getPositionOnMap(new GeoAddress(-50, 10));
    assertEquals(northAmerica.getWidth(), corner.getX());
    assertEquals(northAmerica.getHeight(), corner.getY());
  }
}
