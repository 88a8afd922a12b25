// Stand-in for the monitor library's monitor (the library is not to be had): it talks to the
// portals of runserver.RunServer over TCP, one request and one reply a connection.
package hypercast.MonitorAndControl;

import hypercast.HyperCastStatsException;
import hypercast.util.XmlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The monitor, built from the host:port of each portal; a portal's index is its place in that
 * list. Its own statistics are <Monitor><Timeout>2000</Timeout></Monitor>, the timeout in
 * milliseconds of every request.
 */
public class Monitor implements I_Monitor {
  private String[] portals;
  private boolean[] inactive;
  private Document stats;

  public Monitor(String[] portals) {
    this.portals = portals;
    inactive = new boolean[portals.length];
    try {
      stats = XmlUtil.parseDocument("<Monitor><Timeout>2000</Timeout></Monitor>");
    } catch (ParseException | IOException e) {
      throw new IllegalStateException(e);
    }
  }

  public MonMessage createSetRequest() {
    return new MonMessage(MonMessage.SET);
  }

  public MonMessage createGetRequest() {
    return new MonMessage(MonMessage.GET);
  }

  public synchronized void setStats(Document doc, String path, Element value)
            throws HyperCastStatsException {
    Element target = XmlUtil.findElement(stats.getDocumentElement(), path);
    if (target == null) {
      throw new HyperCastStatsException("the monitor has no statistic " + path);
    }
    XmlUtil.setContent(target, value);
  }

  public int[] getAllPortalIndices() {
    int[] all = new int[portals.length];
    for (int i = 0; i < all.length; i++) {
      all[i] = i;
    }
    return all;
  }

  public synchronized int[] getActivePortalIndices() {
    int count = 0;
    for (int i = 0; i < inactive.length; i++) {
      if (!inactive[i]) {
        count++;
      }
    }
    int[] active = new int[count];
    count = 0;
    for (int i = 0; i < inactive.length; i++) {
      if (!inactive[i]) {
        active[count++] = i;
      }
    }
    return active;
  }

  public MonMessage sendRequest(int portalIndex, MonMessage request)
            throws NoSuchPortalException {
    if (portalIndex < 0 || portalIndex >= portals.length) {
      throw new NoSuchPortalException("\"" + portalIndex + "\" is not the index of any Portal.");
    }
    int timeout;
    synchronized (this) {
      timeout = Integer.parseInt(XmlUtil.getScalarValue(
          XmlUtil.findElement(stats, "/Monitor/Timeout")).trim());
    }
    String address = portals[portalIndex];
    int colon = address.lastIndexOf(':');
    MonMessage reply = null;
    try (Socket socket = new Socket()) {
      socket.connect(new InetSocketAddress(address.substring(0, colon),
          Integer.parseInt(address.substring(colon + 1))), timeout);
      socket.setSoTimeout(timeout);
      OutputStream out = socket.getOutputStream();
      out.write(request.toString().getBytes(StandardCharsets.UTF_8));
      socket.shutdownOutput();
      InputStream in = socket.getInputStream();
      reply = MonMessage.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    } catch (IOException | ParseException e) {
      reply = null;
    }
    synchronized (this) {
      inactive[portalIndex] = reply == null;
    }
    return reply;
  }
}
