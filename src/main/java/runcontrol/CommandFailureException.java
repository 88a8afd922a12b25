package runcontrol;

/**
 * Thrown by a command that cannot be carried out.
 */
public class CommandFailureException extends Exception {
  public CommandFailureException(String message) {
    super(message);
  }
}
