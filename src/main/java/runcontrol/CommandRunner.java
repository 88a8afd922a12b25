package runcontrol;

import hypercast.MonitorAndControl.I_Monitor;
import hypercast.MonitorAndControl.MonMessage;
import hypercast.MonitorAndControl.NoSuchPortalException;

/**
 * Sends the queries of the commands through the monitor.
 *
 */
public class CommandRunner {
  private I_Monitor monitor;

  public CommandRunner(I_Monitor monitor) {
    this.monitor = monitor;
  }

  /** The portal's reply, or null when it does not answer. */
  public MonMessage sendQuery(int portalIndex, MonMessage query) throws NoSuchPortalException {
    return monitor.sendRequest(portalIndex, query);
  }

  /** replies[i] answers queries[i], sent to portalIndices[i]; a null query gets a null reply. */
  public MonMessage[] sendQueries(int[] portalIndices, MonMessage[] queries)
            throws NoSuchPortalException {
    MonMessage[] replies = new MonMessage[queries.length];
    for (int i = 0; i < queries.length; i++) {
      if (queries[i] != null) {
        replies[i] = sendQuery(portalIndices[i], queries[i]);
      }
    }
    return replies;
  }
}
