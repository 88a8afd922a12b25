package runcontrol.commands;

import hypercast.MonitorAndControl.I_Monitor;
import hypercast.MonitorAndControl.MonMessage;
import hypercast.util.XmlUtil;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.util.Random;
import java.util.StringTokenizer;

import runcontrol.CommandRunner;
import runcontrol.RunControl;
import runcontrol.RunControlCommand;

/**
 * This class executes the set_names RunControl command to assign randomized names to the nodes of an overlay.
 *
 */
public final class SetNamesCommand extends RunControlCommand {
  /**
   * Initializes the class.
   *
   * @param runControl The frame linked to the command.
   */
  public SetNamesCommand(RunControl runControl) {
    this.runControl = runControl;
  }

  // Randomly assigns names to all sockets.
  public String description() {
    return "assigns a random name to all sockets.";
  }

  public String longDescription() {
    return "randomly sets the names of all sockets.";
  }

  public String parameterDescription() {
    return "set_names [<portal index> <socket index> <name>]";
  }

  public int minParameters() {
    return 0;
  }

  public int maxParameters() {
    return 3;
  }

  public boolean validWithProtocol(String protocol) {
    return protocol.equals("DT");
  }

  public String name() {
    return "set_names";
  }

  /**
   * With all three arguments, one socket at one portal gets the given name. With fewer, every
   * socket of every allocated runserver gets a random name.
   */
  public void action(String command, String portalIndexStr, String socketStr, String nameStr, 
                     StringTokenizer st, BufferedReader in, PrintWriter out,
                     PrintWriter err) throws Exception {

    synchronized (runControl.getSocketStatusTable().getLock()) {
      I_Monitor m = runControl.getMonitor();

      // These are the queries that I'll send to the monitor.
      MonMessage queries[];
      // These are the portal indices to whom I'll send the queries
      int opdaIndices[];

      if (portalIndexStr != null && socketStr != null && nameStr != null) {
        // Set single name.
        queries = new MonMessage[1];
        opdaIndices = new int[1];
        queries[0] = m.createSetRequest();

        // get portal index to send it to
        int portalIndex = toInt(portalIndexStr);

        opdaIndices[0] = portalIndex;

        // The socket index and the name are sent together as one SetName value.
        queries[0].addStat(XmlUtil.createXPath("/Portal/Appl/SetName"), 
                           XmlUtil.getXmlValue(XmlUtil.createDocument(),
                                               "/Portal/Appl/SetName", 
                                               socketStr+":"+nameStr));
      } else {
        // Set random names for all sockets.
        // Get number of runservers participating in this experiment
        int[] nodesOnServer = runControl.getSocketStatusTable().getNodesOnServer();
        // A permutation of 0 to total sockets minus 1, so every socket across all runservers gets
        // a different number.
        int[] permutationArray = generateRandomArray(countSockets(nodesOnServer));
        int nODA = countAllocatedRunServers(nodesOnServer);
        opdaIndices = getAllocatedRunServerIndices(nodesOnServer, nODA);
        queries = new MonMessage[nODA];
        // startIndex walks the permutation, so each runserver receives the next consecutive slice
        // of it.
        int startIndex = 0;
        // Set up socket list for each runserver.

        for (int i = 0; i < opdaIndices.length; i++) {
          int numSockets = nodesOnServer[opdaIndices[i]];
          if (numSockets > 0) {
            queries[i] = m.createSetRequest();
            StringBuffer buf = new StringBuffer();
            for (int j = 0; j < numSockets; j++) {
              // Names are 4 digits wide, e.g. 42 becomes "0042". More than 10000 sockets gives
              // numbers of 5 digits, and zeroPaddedString then throws. The value sent is a
              // comma-terminated list such as "0042,0007,".
              String nameString = zeroPaddedString(permutationArray[startIndex], 4)+",";
              startIndex = startIndex + 1;
              buf.append(nameString);
            }
            queries[i].addStat(XmlUtil.createXPath("/Portal/Appl/SetName"), 
                XmlUtil.getXmlValue(XmlUtil.createDocument(), 
                                    "/Portal/Appl/SetName", buf.toString()));
          } else {
            throw new IllegalArgumentException("RunServer with no nodes allocated to it when setting names");
          }
        }
      }

      CommandRunner commandRunner = runControl.getCommandRunner();

      // So out.println shows up on command output.
      out.println("Sending set name messages to "+opdaIndices.length+" servers");
      MonMessage[]  responses = commandRunner.sendQueries(opdaIndices, queries);

      // Go through the responses. Make sure they were acked and have any errors in
      // the stats.
      for (int i = 0; i < opdaIndices.length; i++) {
        if (responses[i] == null) {
          err.println("Message was not acknowledged (timeout occurred) by "+
                      "RunServer with index "+opdaIndices[i]);
        } else {
          for (int ndx = 0; ndx < responses[i].getStatsCount(); ndx++) {
            if (responses[i].isStatError(ndx)) {
              err.println("ERROR at runserver "+opdaIndices[i]+": "+XmlUtil.getScalarValue(responses[i].getStatValue(ndx)));
            }
          }
        }
      }
    }
  }
  /**
   * This method generates a randomly permuted array.
   *
   * @param n The number of items in the array.
   * @return An array of size n.
   */
  private int[] generateRandomArray(int n) {
    // Fisher-Yates shuffle: j is drawn from i to n-1, so every ordering is equally likely. n of 0
    // returns an empty array.
    Random random = new Random();

    int [] A = new int[n];
    for (int i = 0; i < n; i++)
      A[i] = i;

    for (int i = 0; i < n-1; i++) {
      int j = i + random.nextInt(n-i);
      int swap = A[i];
      A[i] = A[j];
      A[j] = swap;
    }
    return A;
  }

  /**
   * This method returns a count of how many runservers are involved in this experiment
   *
   * @return The count of runservers
   */
  private int countAllocatedRunServers(int[] nodesOnServer) {

    int nODA = 0;
    for (int i = 0; i < nodesOnServer.length; i++) {
      if (nodesOnServer[i] > 0) {
        nODA++;
      }
    }
    return nODA;
  }

  /**
   * Sums the node counts of runservers that have nodes; zero and negative entries add nothing.
   */
  private int countSockets(int[] nodesOnServer) {

    int nODA = 0;
    for (int i = 0; i < nodesOnServer.length; i++) {
      if (nodesOnServer[i] > 0) {
        nODA = nODA + nodesOnServer[i];
      }
    }
    return nODA;
  }

  private int[] getAllocatedRunServerIndices(int[] nodesOnServer) {
    return getAllocatedRunServerIndices(nodesOnServer, -1);
  }

  /**
   * A positive nODA must match the number of positive entries in nodesOnServer; zero or less makes
   * the method count them.
   */
  private int[] getAllocatedRunServerIndices(int[] nodesOnServer, int nODA) {
    if (nODA <= 0) {
      nODA = countAllocatedRunServers(nodesOnServer);
    }
    int[] opdaIndices = new int[nODA];
    int ndx = 0;
    for (int i = 0; i < nodesOnServer.length; i++) {
      if (nodesOnServer[i] > 0) {
        opdaIndices[ndx] = i;
        ndx++;
      }
    }
    return opdaIndices;
  }

  /**
   * This method generates a leading-zero padded string.
   * 
   * @param number The number out of which to create a string.
   * @param width The width of the resultant string.
   * @return The resultant string.
   */
  private String zeroPaddedString(int number, int width){
    // Example: 42 with width 4 gives numZeros 2 and the result "0042". A number with more digits
    // than width throws a RuntimeException that has no message.
    String numberString=Integer.toString(number);
    int numZeros=width-numberString.length();
    if(numZeros<0)
      throw new RuntimeException();
    StringBuffer buffer=new StringBuffer(width);
    //initialize the buffer as 0000000, e.g., 
    for(int i=0;i<width;i++)
      buffer.append('0');

    for(int p=numZeros;p<width;p++){
      buffer.setCharAt(p,numberString.charAt(p-numZeros));
    }
    return buffer.toString();
  }

  private RunControl runControl;
}
