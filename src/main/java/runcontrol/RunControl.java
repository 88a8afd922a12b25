/*
 * Holds the monitor, the protocol name, a CommandRunner, a SocketStatusTable and a fixed list of
 * commands looked up by name. execute splits a line into a name and parameters and handles help
 * itself. It then checks the parameter count and protocol, refreshes the socket table and runs the
 * command. main feeds it standard input line by line, and the GUI calls it from its command box.
 */
package runcontrol;

import hypercast.MonitorAndControl.I_Monitor;
import hypercast.MonitorAndControl.Monitor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.StringTokenizer;
import java.util.Vector;

import runcontrol.commands.SetGridCoordsCommand;
import runcontrol.commands.SetNamesCommand;
import runcontrol.commands.SetValueCommand;

/**
 * The run-control console: reads typed commands and runs them against the portals.
 *
 */
public class RunControl {
  private I_Monitor monitor;
  private String protocol;
  private CommandRunner commandRunner;
  private SocketStatusTable socketStatusTable;
  private Vector commands = new Vector();

  public RunControl(I_Monitor monitor, String protocol) {
    this.monitor = monitor;
    this.protocol = protocol;
    commandRunner = new CommandRunner(monitor);
    socketStatusTable = new SocketStatusTable(this);
    // This order is the order help lists the commands in; on a repeated name the first one wins.
    commands.addElement(new SetValueCommand(this));
    commands.addElement(new SetNamesCommand(this));
    commands.addElement(new SetGridCoordsCommand(this));
  }

  public I_Monitor getMonitor() {
    return monitor;
  }

  public CommandRunner getCommandRunner() {
    return commandRunner;
  }

  public SocketStatusTable getSocketStatusTable() {
    return socketStatusTable;
  }

  private RunControlCommand getCommand(String name) {
    for (int i = 0; i < commands.size(); i++) {
      RunControlCommand c = (RunControlCommand) commands.elementAt(i);
      if (c.name().equals(name)) {
        return c;
      }
    }
    return null;
  }

  private static String nextToken(StringTokenizer st) {
    return st.hasMoreTokens() ? st.nextToken() : null;
  }

  /**
   * Runs one command line. Returns false when anything was reported on err.
   */
  public boolean execute(String line, BufferedReader in, PrintWriter out, PrintWriter err) {
    StringWriter errText = new StringWriter();
    // Errors are gathered in a buffer rather than written to err, so the result can tell whether
    // anything was reported, and err gets them after out is flushed.
    PrintWriter errors = new PrintWriter(errText, true);
    StringTokenizer st = new StringTokenizer(line);
    String name = nextToken(st);
    if (name == null) {
      return true;
    }
    // Looked up before the help test, so help works though it is not in the list; help ignores any
    // tokens after its topic.
    RunControlCommand command = getCommand(name);
    if (name.equals("help")) {
      String topic = nextToken(st);
      RunControlCommand c = getCommand(topic);
      if (topic == null) {
        for (int i = 0; i < commands.size(); i++) {
          c = (RunControlCommand) commands.elementAt(i);
          out.println(c.name() + ": " + c.description());
        }
      } else if (c == null) {
        errors.println("Unknown command: " + topic);
      } else {
        out.println(topic + " " + c.parameterDescription());
        out.println(c.longDescription());
      }
    } else if (command == null) {
      errors.println("Unknown command: " + name + " (type help for the list)");
    } else if (st.countTokens() < command.minParameters()
               || st.countTokens() > command.maxParameters()) {
      // Parameters are the tokens after the name: "cmd a b" has 2 and is refused when the
      // command's range excludes 2.
      errors.println("Wrong number of parameters. Usage: " + name + " "
                     + command.parameterDescription());
    } else if (!command.validWithProtocol(protocol)) {
      errors.println(name + " is not valid with protocol " + protocol);
    } else {
      try {
        // The socket counts are refreshed before every command runs; a failure here is reported
        // like a failure of the command.
        socketStatusTable.update();
        // Arguments are evaluated left to right, so the first three parameters come out in order,
        // null where fewer were given, and any others stay in st.
        command.action(name, nextToken(st), nextToken(st), nextToken(st), st, in, out, errors);
      } catch (Exception e) {
        errors.println("ERROR: " + e.getMessage());
      }
    }
    out.flush();
    err.print(errText);
    err.flush();
    return errText.getBuffer().length() == 0;
  }

  /** The RunControl of the arguments: the overlay protocol, then one host:port a portal. */
  public static RunControl fromArguments(String[] args) {
    if (args.length < 2) {
      System.err.println("Arguments: PROTOCOL host:port [host:port ...]");
      System.exit(1);
    }
    // The first argument is the protocol and the rest go to the Monitor: for {P, A, B} the Monitor
    // gets {A, B}.
    return new RunControl(new Monitor(Arrays.copyOfRange(args, 1, args.length)), args[0]);
  }

  public static void main(String[] args) throws IOException {
    RunControl runControl = fromArguments(args);
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    PrintWriter out = new PrintWriter(System.out, true);
    PrintWriter err = new PrintWriter(System.err, true);
    String line;
    while ((line = in.readLine()) != null) {
      // The same reader is passed on so a command can read further lines from standard input; the
      // result is not used.
      runControl.execute(line, in, out, err);
    }
  }
}
