package runcontrol;

import hypercast.MonitorAndControl.I_Monitor;
import hypercast.MonitorAndControl.MonMessage;
import hypercast.MonitorAndControl.NoSuchPortalException;
import hypercast.util.XmlUtil;

/**
 * The number of sockets on each portal, as the portals last reported it.
 *
 */
public class SocketStatusTable {
  private final Object lock = new Object();
  private int[] nodesOnServer = new int[0];
  private RunControl runControl;

  public SocketStatusTable(RunControl runControl) {
    this.runControl = runControl;
  }

  public Object getLock() {
    return lock;
  }

  /** The socket count of each portal by portal index; 0 where the portal did not answer. */
  public int[] getNodesOnServer() {
    return nodesOnServer;
  }

  public void update() throws NoSuchPortalException {
    synchronized (lock) {
      I_Monitor m = runControl.getMonitor();
      int[] portals = m.getAllPortalIndices();
      int[] counts = new int[portals.length];
      for (int i = 0; i < portals.length; i++) {
        MonMessage query = m.createGetRequest();
        query.addStat(XmlUtil.createXPath("/Portal/Appl"), null);
        MonMessage reply = runControl.getCommandRunner().sendQuery(portals[i], query);
        if (reply != null && !reply.isStatError(0)) {
          counts[i] = reply.getStatValue(0).getElementsByTagName("Socket").getLength();
        }
      }
      nodesOnServer = counts;
    }
  }
}
