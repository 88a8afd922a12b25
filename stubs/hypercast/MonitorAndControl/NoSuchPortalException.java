// Stand-in for the monitor library's exception of the same name (the library is not to be had).
package hypercast.MonitorAndControl;

/**
 * Thrown when a request names a portal index that the monitor does not know.
 */
public class NoSuchPortalException extends Exception {
  public NoSuchPortalException(String message) {
    super(message);
  }
}
