/*
 * Runs command lines through RunControl.execute and checks its result, what it writes to the out
 * and err writers, and the statistics the portals then report through the monitor. Each test
 * starts three new RunServer portals of four sockets on free ports and builds a RunControl with
 * protocol DT over a Monitor of their addresses; get reads one statistic back with a one-stat get
 * request. The tests cover help, set_value at one portal, at all, at the monitor and from a file,
 * set_names, set_grid_coords, error messages, and what still works after a portal is killed.
 */
package runcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import hypercast.MonitorAndControl.Monitor;
import hypercast.MonitorAndControl.MonMessage;
import hypercast.util.XmlUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import runserver.RunServer;

/**
 * The console's jobs, run through RunControl.execute against RunServer portals on free ports.
 */
public class RunControlTest {
  private RunControl rc;
  /**
   * What the last run wrote to its out and err writers.
   */
  private String out;
  private String err;

  /** Starts three RunServer portals of 4 sockets on free ports; returns their host:port. */
  public static String[] startPortals() throws Exception {
    String[] args = new String[3];
    String[] addresses = new String[3];
    for (int i = 0; i < 3; i++) {
      // Port 0 yields a free port; try-with-resources closes the probe socket before
      // RunServer.main binds that port.
      try (ServerSocket s = new ServerSocket(0)) {
        args[i] = s.getLocalPort() + ":4";
        addresses[i] = "localhost:" + s.getLocalPort();
      }
    }
    // All three portals start from one call, and addresses keep the order of args, so Monitor
    // index i is the portal on args[i].
    RunServer.main(args);
    return addresses;
  }

  @Before
  public void setUp() throws Exception {
    rc = new RunControl(new Monitor(startPortals()), "DT");
  }

  private boolean run(String line) {
    StringWriter o = new StringWriter();
    StringWriter e = new StringWriter();
    // Each call uses new writers, so out and err hold only this command's text.
    boolean ok = rc.execute(line, null, new PrintWriter(o), new PrintWriter(e));
    out = o.toString();
    err = e.toString();
    return ok;
  }

  /** The text of the statistic at path of a portal, as the portal reports it. */
  private String get(int portal, String path) throws Exception {
    // A get request of one stat with no value; stat 0 of the reply holds the value element, read
    // as text.
    MonMessage query = rc.getMonitor().createGetRequest();
    query.addStat(path, null);
    return XmlUtil.getScalarValue(rc.getMonitor().sendRequest(portal, query).getStatValue(0));
  }

  private static String socket(int i, String stat) {
    // socket(2, "Name") gives /Portal/Appl/Socket[2]/Node/Name.
    return "/Portal/Appl/Socket[" + i + "]/Node/" + stat;
  }

  @Test
  public void helpListsCommandsAndDescribesOne() {
    assertTrue(run("help"));
    assertTrue(out.contains("set_value: Modifies a statistic"));
    assertTrue(out.contains("set_names: "));
    assertTrue(out.contains("set_grid_coords: "));
    assertTrue(run("help set_value"));
    assertTrue(out.contains("[monitor | portalindex | all]"));
    assertTrue(out.contains("The command has three mandatory arguments."));
  }

  @Test
  public void setValueAtOnePortalAllPortalsAndFromFile() throws Exception {
    assertTrue(run("set_value 0 " + socket(1, "LogicalAddress") + " 10,20"));
    assertEquals("Portal 0: the set_value command finishes successfully.", out.trim());
    assertEquals("10,20", get(0, socket(1, "LogicalAddress")));

    // all sends the value to each of the three portals.
    assertTrue(run("set_value all /Portal/GeoAddress -78,38"));
    for (int p = 0; p < 3; p++) {
      assertEquals("-78,38", get(p, "/Portal/GeoAddress"));
    }

    File file = File.createTempFile("value", ".xml");
    file.deleteOnExit();
    try (FileWriter w = new FileWriter(file)) {
      // The file holds the value element itself; -f and a file name take the place of a value on
      // the line.
      w.write("<LogicalAddress>7,8</LogicalAddress>");
    }
    assertTrue(run("set_value 1 " + socket(1, "LogicalAddress") + " -f " + file));
    assertEquals("7,8", get(1, socket(1, "LogicalAddress")));
  }

  @Test
  public void setValueAtMonitorChangesTheTimeoutItUses() throws Exception {
    // A portal that takes the connection but never answers.
    try (ServerSocket silent = new ServerSocket(0)) {
      // A listening socket accepts into its backlog without ever reading, so the request waits out
      // the timeout; with it lowered to 300 ms the failure must come well within 2 seconds.
      rc = new RunControl(new Monitor(new String[] {"localhost:" + silent.getLocalPort()}), "DT");
      assertTrue(run("set_value monitor /Monitor/Timeout 300"));
      long start = System.currentTimeMillis();
      assertFalse(run("set_value 0 /Portal/GeoAddress 1,1"));
      assertEquals("Message was unacknowledged.", err.trim());
      assertTrue(System.currentTimeMillis() - start < 2000);
    }
  }

  @Test
  public void errorsAreReportedOnErr() {
    // Each failing line returns false with its message on err: an unknown statistic, portal 9 of
    // 3, an unknown monitor statistic, -f with no name or a missing file, and a grid spec of three
    // numbers instead of six.
    assertFalse(run("set_value 0 /Portal/Nothing 1"));
    assertTrue(err.startsWith("ERROR: "));
    assertFalse(run("set_value 9 /Portal/GeoAddress 1,1"));
    assertTrue(err.contains("\"9\" is not the index of any Portal."));
    assertFalse(run("set_value monitor /Monitor/Nothing 1"));
    assertTrue(err.startsWith("ERROR: "));
    assertFalse(run("set_value 0 /Portal/GeoAddress -f"));
    assertTrue(err.contains("must specify a file name"));
    assertFalse(run("set_value 0 /Portal/GeoAddress -f no-such-file.xml"));
    assertTrue(err.startsWith("ERROR: "));
    assertFalse(run("set_grid_coords 3x4x100"));
    assertTrue(err.contains("The input to set the grid coordinate is incorrect"));

    // Too few arguments prints the usage line, and an unknown command is named.
    assertFalse(run("set_value 0"));
    assertTrue(err.contains("Usage: set_value [monitor | portalindex | all]"));
    assertFalse(run("frob"));
    assertTrue(err.contains("Unknown command: frob"));

    // Under protocol SPT set_names is refused and set_grid_coords fails even with a valid spec,
    // while set_value works as before.
    rc = new RunControl(rc.getMonitor(), "SPT");
    assertFalse(run("set_names"));
    assertTrue(err.contains("not valid with protocol SPT"));
    assertFalse(run("set_grid_coords 3x4x100x100x50x50"));
    assertTrue(run("set_value 0 /Portal/GeoAddress 1,1"));
  }

  /**
   * Collects the names of sockets 1 to 4 of the first portals; a duplicate would make the set
   * smaller.
   */
  private Set names(int portals) throws Exception {
    Set names = new HashSet();
    for (int p = 0; p < portals; p++) {
      for (int s = 1; s <= 4; s++) {
        names.add(get(p, socket(s, "Name")));
      }
    }
    return names;
  }

  /**
   * Four-digit zero-padded numbers from 0 to n - 1; numbered(12) runs from 0000 to 0011.
   */
  private static Set numbered(int n) {
    Set names = new HashSet();
    for (int i = 0; i < n; i++) {
      names.add(String.format("%04d", i));
    }
    return names;
  }

  @Test
  public void setNamesNamesEverySocketOrOne() throws Exception {
    assertTrue(run("set_names"));
    assertEquals("Sending set name messages to 3 servers", out.trim());
    // The 12 sockets must get the names 0000 to 0011, each once.
    assertEquals(numbered(12), names(3));

    String before = get(1, socket(1, "Name"));
    // The arguments are portal, socket and name; only socket 2 of portal 1 changes, and socket 9
    // of a four-socket portal gives an error naming the runserver.
    assertTrue(run("set_names 1 2 alice"));
    assertEquals("alice", get(1, socket(2, "Name")));
    assertEquals(before, get(1, socket(1, "Name")));
    assertFalse(run("set_names 1 9 bob"));
    assertTrue(err.startsWith("ERROR at runserver 1: "));
  }

  @Test
  public void setGridCoordsInBlocksAndRoundRobin() throws Exception {
    assertTrue(run("set_grid_coords 3x4x100x100x50x50 0"));
    // In blocks each portal holds one row: socket s of portal p sits at x = 100 + 50(s - 1), y =
    // 100 + 50p, so portal 2, socket 4 is at 250,200.
    for (int p = 0; p < 3; p++) {
      for (int s = 1; s <= 4; s++) {
        assertEquals((100 + 50 * (s - 1)) + "," + (100 + 50 * p),
                     get(p, socket(s, "LogicalAddress")));
      }
    }
    assertTrue(run("set_grid_coords 3x4x100x100x50x50 0 uniform"));
    // uniform deals grid positions round robin: position ipn goes to portal ipn % 3, socket ipn /
    // 3 + 1, at column ipn % 4 and row ipn / 4; ipn = 7 lands on portal 1, socket 3, at 250,150.
    for (int ipn = 0; ipn < 12; ipn++) {
      assertEquals((100 + 50 * (ipn % 4)) + "," + (100 + 50 * (ipn / 4)),
                   get(ipn % 3, socket(ipn / 3 + 1, "LogicalAddress")));
    }
    assertTrue(run("set_grid_coords 3x4x100x100x50x50"));
    // Without the trailing argument the same place is expected moved by less than 20: 250 to 269
    // across and 200 to 219 down.
    String[] xy = get(2, socket(4, "LogicalAddress")).split(",");
    assertTrue(Integer.parseInt(xy[0]) - 250 < 20 && Integer.parseInt(xy[0]) >= 250);
    assertTrue(Integer.parseInt(xy[1]) - 200 < 20 && Integer.parseInt(xy[1]) >= 200);

    // A 5 by 5 grid needs 25 sockets, and only 12 exist.
    assertFalse(run("set_grid_coords 5x5x100x100x50x50 0 uniform"));
    assertEquals("ERROR: not enough sockets!", err.trim());
  }

  @Test
  public void afterAPortalIsKilledTheOthersGoOn() throws Exception {
    assertTrue(run("set_value 2 KillServer true"));
    long start = System.currentTimeMillis();
    // Once portal 2 is killed, a request to it must fail within a second.
    assertFalse(run("set_value 2 /Portal/GeoAddress 1,1"));
    assertEquals("Message was unacknowledged.", err.trim());
    assertTrue(System.currentTimeMillis() - start < 1000);

    assertTrue(run("set_names"));
    assertEquals("Sending set name messages to 2 servers", out.trim());
    // set_names reaches only the two live portals and names their 8 sockets 0000 to 0007.
    assertEquals(numbered(8), names(2));
    assertTrue(run("set_value all /Portal/GeoAddress 1,1"));
    // Cutting each line from its first colon leaves only the "Portal n" prefixes, so set_value all
    // must report portals 0 and 1 alone.
    assertEquals(Arrays.asList("Portal 0", "Portal 1"),
                 Arrays.asList(out.replaceAll(":.*", "").trim().split("\\s*\\n")));
  }
}
