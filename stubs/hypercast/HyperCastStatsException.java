// Stand-in for the monitor library's exception of the same name (the library is not to be had).
package hypercast;

/**
 * Thrown when a statistic cannot be read or set.
 */
public class HyperCastStatsException extends Exception {
  public HyperCastStatsException(String message) {
    super(message);
  }
}
