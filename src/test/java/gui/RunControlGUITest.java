/*
 * Drives the whole window: each test starts three RunServer portals of four sockets, opens a
 * RunControlGUI over them with protocol DT, gives the sockets a 3 by 4 grid of logical
 * coordinates, and then acts through posted action, item and mouse events. Results are read from
 * the window's fields and from pixels of the display window painted into an offscreen image, so
 * colours and screen positions are what each test checks. Every event goes to the system event
 * queue and is followed by an empty invokeAndWait, so it has been handled before the next line
 * reads any state.
 */
package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import hypercast.MonitorAndControl.Monitor;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.ItemSelectable;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import runcontrol.RunControl;
import runcontrol.RunControlTest;

/**
 * The window's jobs, through RunControlGUI, GUI_DisplayWindow and RunNetwork against RunServer
 * portals on free ports, with mouse events sent to the display window.
 */
public class RunControlGUITest {
  private RunControlGUI gui;
  private GUI_DisplayWindow dw;
  /**
   * Offscreen copy of the display window; every pixel read repaints it first, so it shows the
   * current view.
   */
  private BufferedImage image;

  @Before
  public void setUp() throws Exception {
    // Fresh portals on free ports for each test, so names, coordinates or a killed portal set in
    // one test do not carry into the next.
    gui = new RunControlGUI(new RunControl(new Monitor(RunControlTest.startPortals()), "DT"));
    gui.setVisible(true);
    gui.validate();
    dw = gui.dw;
    // Nodes 100 apart: portal p holds row p, sockets 1 to 4 the columns.
    command("set_grid_coords 3x4x100x100x100x100 0");
    // refresh queries the portals again, one query each as the first test counts, so the overlay
    // holds the new coordinates.
    gui.getOverlay().refresh();
    // The window is laid out and the view fitted before a test reads where a node is.
    drain();
    paint();
  }

  @After
  public void tearDown() {
    gui.dispose();
  }

  /** Handles the event on the event dispatch thread, as the window does. */
  private void post(AWTEvent e) throws Exception {
    Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(e);
    drain();
  }

  /**
   * invokeAndWait runs its empty Runnable on the event dispatch thread only after the events
   * queued before it, so returning means those have been handled.
   */
  private void drain() throws Exception {
    EventQueue.invokeAndWait(new Runnable() {
        public void run() {
        }
      });
  }

  /**
   * Puts the line in the command box's editor and posts the Submit action from b_submit, as
   * pressing the button would.
   */
  private void command(String line) throws Exception {
    gui.cb_runControl_input.getEditor().setItem(line);
    post(new ActionEvent(gui.b_submit, ActionEvent.ACTION_PERFORMED, "Submit"));
  }

  private void button(Button b) throws Exception {
    post(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getLabel()));
  }

  /**
   * Paints the display window at its current size into a new RGB image, which the pixel checks
   * read instead of the screen.
   */
  private void paint() {
    Dimension size = dw.getSize();
    image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
    dw.paint(image.getGraphics());
  }

  /**
   * Finds a physical node by portal index and socket number, taking the socket as the suffix after
   * '/' of its physical address; null when none matches.
   */
  private OverlayNode node(int portal, int socket) {
    for (int i = 0; i < gui.getOverlay().getPhyNodes().size(); i++) {
      OverlayNode n = (OverlayNode) gui.getOverlay().getPhyNodes().elementAt(i);
      if (((RunNode) n.getProtocol()).getPhysicalNetworkAddress().endsWith("/" + socket)
          && ((RunNode) n.getProtocol()).getPortalIndex() == portal) {
        return n;
      }
    }
    return null;
  }

  /**
   * The node's address in the current layout, converted by scaleToPoint into display pixels.
   */
  private Point at(OverlayNode n) {
    return dw.scaleToPoint(dw.getNodeAddress(n));
  }

  /** The colour of the node's fill, just above its centre dot and off its edges. */
  private Color fill(OverlayNode n) {
    paint();
    return new Color(image.getRGB(at(n).x + 2, at(n).y - 5));
  }

  /** The colour halfway between two nodes. */
  private Color between(OverlayNode a, OverlayNode b) {
    paint();
    // Integer midpoint of the two screen positions; nodes at (100, 50) and (200, 50) give (150,
    // 50), on the straight edge between them.
    return new Color(image.getRGB((at(a).x + at(b).x) / 2, (at(a).y + at(b).y) / 2));
  }

  /** The count of black pixels in the band where a node's texts stand. */
  private int ink(OverlayNode n) {
    paint();
    int count = 0;
    // The band runs 62 pixels across from 2 left of the centre and 34 down from 6 below it; only a
    // change in the count matters, not its value.
    for (int x = at(n).x - 2; x < at(n).x + 60; x++) {
      for (int y = at(n).y + 6; y < at(n).y + 40; y++) {
        count += image.getRGB(x, y) == Color.black.getRGB() ? 1 : 0;
      }
    }
    return count;
  }

  /**
   * A press and release at the node's centre, which is what the modes act on; no click event is
   * posted.
   */
  private void press(OverlayNode n) throws Exception {
    mouse(MouseEvent.MOUSE_PRESSED, at(n).x, at(n).y);
    mouse(MouseEvent.MOUSE_RELEASED, at(n).x, at(n).y);
  }

  private void mouse(int id, int x, int y) throws Exception {
    post(new MouseEvent(dw, id, 0, InputEvent.BUTTON1_MASK, x, y, 1, false,
                                    MouseEvent.BUTTON1));
  }

  /**
   * Choice.select and Checkbox.setState post no ItemEvent, so this posts one from the component
   * itself to reach its item listeners.
   */
  private void choose(ItemSelectable item) throws Exception {
    post(new ItemEvent(item, ItemEvent.ITEM_STATE_CHANGED, item,
                                       ItemEvent.SELECTED));
  }

  private void check(Checkbox box, boolean state) throws Exception {
    box.setState(state);
    choose(box);
  }

  /** Chooses the mode at index m: Node, Tree, Move, Center, Zoom in, Zoom out, Zoom window, Remove. */
  private void mode(int m) throws Exception {
    gui.ch_mode.select(m);
    choose(gui.ch_mode);
  }

  @Test
  public void opensWithAllNodesAndEdgesInView() throws Exception {
    RunNetwork overlay = gui.getOverlay();
    // 3 portals of 4 sockets give 12 running nodes.
    assertEquals(12, overlay.getRunningNodesCount());
    int sent = overlay.questSent;
    overlay.refresh();
    // A refresh sends one query to each of the three portals, and every query sent has been
    // answered.
    assertEquals(sent + 3, overlay.questSent);
    assertEquals(overlay.questSent, overlay.replyReceived);
    // On the grid each node's neighbours include the next one in its row.
    assertEquals(RunNetwork.edgeColor, between(node(0, 1), node(0, 2)));
    for (int i = 0; i < 12; i++) {
      // i = 5 gives portal 1, socket 2; each of the 12 nodes must have a neighbour and be filled
      // green.
      OverlayNode n = node(i / 4, i % 4 + 1);
      assertTrue(n.getLogicalNeighbor().hasMoreElements());
      assertEquals(Color.green, fill(n));
    }
  }

  @Test
  public void nodeModeShowsDetailsAndDrawsTheNodeCyan() throws Exception {
    // Relies on Node, mode 0, being selected when the window opens.
    press(node(1, 2));
    assertTrue(gui.ta.getText().contains("(portal 1, host localhost, RUNNING)"));
    assertEquals(Color.cyan, fill(node(1, 2)));
  }

  @Test
  public void treeModeDrawsTheRootRedAndItsTreeBlue() throws Exception {
    // Tree mode with node (1, 2) as root: the edges along row 1 to socket 4 are expected blue, and
    // clearing cb_multicast draws them in the plain edge colour again.
    mode(1);
    press(node(1, 2));
    assertEquals(Color.red, fill(node(1, 2)));
    assertEquals(Color.blue, between(node(1, 2), node(1, 3)));
    assertEquals(Color.blue, between(node(1, 3), node(1, 4)));
    check(gui.cb_multicast, false);
    assertEquals(RunNetwork.edgeColor, between(node(1, 2), node(1, 3)));
  }

  @Test
  public void navigationChangesTheViewAndHistoryWalksIt() throws Exception {
    paint();
    // The fitted scale is the baseline that the zoom steps below are measured against.
    float fitted = dw.scale;
    mode(3);
    // Choosing Center is expected to clear autofit.
    assertFalse(gui.cb_autofit.getState());
    OverlayNode n = node(0, 1);
    press(n);
    // Centring puts the node within 5 pixels of the middle of the display width.
    assertEquals(dw.getSize().width / 2, at(n).x, 5);

    mode(4);
    press(n);
    // Zoom in doubles the scale, and zoom out brings it back to the fitted one.
    assertEquals(fitted * 2, dw.scale, 0.001);
    mode(5);
    press(n);
    assertEquals(fitted, dw.scale, 0.001);

    mode(2);
    int viewX = dw.viewX;
    mouse(MouseEvent.MOUSE_PRESSED, 100, 100);
    mouse(MouseEvent.MOUSE_DRAGGED, 150, 100);
    mouse(MouseEvent.MOUSE_RELEASED, 150, 100);
    // A 50 pixel drag right in Move mode shifts viewX left by 50 / scale model units; at a fitted
    // scale of 0.5 that is 100.
    assertEquals(viewX - (int) (50 / fitted), dw.viewX, 1);

    mode(6);
    mouse(MouseEvent.MOUSE_PRESSED, 100, 100);
    mouse(MouseEvent.MOUSE_DRAGGED, 200, 200);
    mouse(MouseEvent.MOUSE_RELEASED, 200, 200);
    // Zoom window over a 100 by 100 pixel box must zoom in more than four times.
    assertTrue(dw.scale > fitted * 4);

    button(gui.b_back);
    // Back returns to the view after the drag and forward to the zoomed window; reset gives scale
    // 1 and turning autofit on refits to the first scale.
    assertEquals(viewX - (int) (50 / fitted), dw.viewX, 1);
    button(gui.b_forward);
    assertTrue(dw.scale > fitted * 4);
    button(gui.b_reset);
    paint();
    assertEquals(1, dw.scale, 0);
    check(gui.cb_autofit, true);
    paint();
    assertEquals(fitted, dw.scale, 0.001);
  }

  @Test
  public void removeKillsThePortalOfTheNode() throws Exception {
    mode(7);
    press(node(2, 1));
    // Remove mode on node (2, 1) must put a KillServer command for portal 2 in the command box and
    // switch back to Node mode.
    assertEquals("set_value 2 KillServer true", gui.cb_runControl_input.getSelectedItem());
    assertEquals("Node", gui.ch_mode.getSelectedItem());
    gui.getOverlay().refresh();
    // The killed portal takes its four sockets with it, 12 - 4 = 8 running nodes, and its node is
    // still listed but drawn white.
    assertEquals(8, gui.getOverlay().getRunningNodesCount());
    assertEquals(Color.white, fill(node(2, 1)));
  }

  @Test
  public void searchHighlightsAndHidesOthers() throws Exception {
    command("set_names 0 3 alice");
    gui.getOverlay().refresh();
    gui.tf_search.setText("alice");
    // Naming socket 3 of portal 0 alice makes the search text highlight that node magenta.
    assertEquals(Color.magenta, fill(node(0, 3)));
    check(gui.cb_autofit, false);
    check(gui.cb_hideother, true);
    // Once autofit is cleared and the others are hidden, the match is expected green and node (0,
    // 1) white.
    assertEquals(Color.green, fill(node(0, 3)));
    assertEquals(Color.white, fill(node(0, 1)));
  }

  @Test
  public void checkboxesShowAndHideWhatTheyName() throws Exception {
    // set_names with no arguments names every socket, so each node has a name to show.
    command("set_names");
    gui.getOverlay().refresh();
    OverlayNode n = node(1, 1);
    Checkbox[] boxes = {gui.cb_labels, gui.cb_phyaddr, gui.cb_hostname};
    // Each box is flipped and flipped back; the flip must change the black pixel count under node
    // (1, 1), and the box's label names the one that fails.
    for (int i = 0; i < boxes.length; i++) {
      boolean state = boxes[i].getState();
      int before = ink(n);
      check(boxes[i], !state);
      assertNotEquals(boxes[i].getLabel(), before, ink(n));
      check(boxes[i], state);
    }
    check(gui.cb_logical, false);
    // With logical edges hidden, the midpoint of two row 0 neighbours must no longer have the edge
    // colour.
    assertNotEquals(RunNetwork.edgeColor, between(node(0, 1), node(0, 2)));
  }

  @Test
  public void overlayChoiceShowsTheChosenOverlay() throws Exception {
    // Moving socket 1 of portal 0 to overlay 2 gives two overlays to choose, and choosing 2 leaves
    // that one node.
    command("set_value 0 /Portal/Appl/Socket[1]/OverlayID 2");
    gui.getOverlay().refresh();
    paint();
    assertEquals(2, gui.ch_overlay.getItemCount());
    gui.ch_overlay.select("2");
    choose(gui.ch_overlay);
    assertEquals(1, gui.getOverlay().getPhyNodes().size());
    assertEquals(Color.green, fill(node(0, 1)));
  }

  @Test
  public void geographicViewChoosesTheMapByExtent() throws Exception {
    // The portals' positions span -120 to -78 across and 30 to 45 down, the extent RulesTest maps
    // to North America, so geographic view, ch_view index 1, must pick that map.
    command("set_value 0 /Portal/GeoAddress -78,38");
    command("set_value 1 /Portal/GeoAddress -120,45");
    command("set_value 2 /Portal/GeoAddress -100,30");
    gui.getOverlay().refresh();
    gui.ch_view.select(1);
    choose(gui.ch_view);
    paint();
    assertEquals("North America", dw.map.getName());
    // Map choice 3 gives Europe, and choice 0 gives North America again.
    gui.ch_map.select(3);
    choose(gui.ch_map);
    paint();
    assertEquals("Europe", dw.map.getName());
    gui.ch_map.select(0);
    choose(gui.ch_map);
    paint();
    assertEquals("North America", dw.map.getName());
    // With the geographic view on, at() uses the map position, and the press must select portal
    // 1's node.
    press(node(1, 1));
    assertEquals(1, ((RunNode) dw.selectedNode.getProtocol()).getPortalIndex());
  }

  @Test
  public void commandBoxShowsOutputAndErrors() throws Exception {
    command("set_value 0 /Portal/GeoAddress 1,2");
    // The command is echoed after "> " and followed by the portal's reply; a failed set shows its
    // ERROR line instead.
    assertTrue(gui.ta.getText().endsWith(
        "> set_value 0 /Portal/GeoAddress 1,2\nPortal 0: the set_value command finishes successfully.\n"));
    command("set_value 0 /Portal/Nothing 1");
    assertTrue(gui.ta.getText().endsWith("ERROR: the portal has no statistic /Portal/Nothing\n"));
  }
}
