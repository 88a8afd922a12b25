package runcontrol;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.util.Random;
import java.util.StringTokenizer;

/**
 * A typed RunControl command.
 *
 */
public abstract class RunControlCommand {
  protected static final Random rand = new Random();

  public abstract String name();

  public abstract String description();

  public abstract String longDescription();

  public abstract String parameterDescription();

  public abstract int minParameters();

  public abstract int maxParameters();

  /**
   * Runs the command. The first three parameters are passed by name (null where absent), any
   * further ones stay in st.
   */
  public abstract void action(String command, String param1, String param2, String param3,
                              StringTokenizer st, BufferedReader in, PrintWriter out,
                              PrintWriter err) throws Exception;

  public boolean validWithProtocol(String protocol) {
    return true;
  }

  protected int toInt(String s) {
    return Integer.parseInt(s);
  }
}
