// Stand-in for the monitor library's interface of the same name (the library is not to be had).
package hypercast.MonitorAndControl;

import hypercast.HyperCastStatsException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Reads and sets the statistics of the portals, and those of the monitor itself.
 */
public interface I_Monitor {
  MonMessage createSetRequest();

  MonMessage createGetRequest();

  /** Sets the monitor's own statistic at path to a copy of value's content. */
  void setStats(Document doc, String path, Element value) throws HyperCastStatsException;

  int[] getAllPortalIndices();

  int[] getActivePortalIndices();

  /** The portal's reply, or null when it does not answer in time. */
  MonMessage sendRequest(int portalIndex, MonMessage request) throws NoSuchPortalException;
}
