/*
 * Gives each socket on runservers that host nodes a logical address of the form "x,y" taken from a
 * grid of rows and columns. Each address is randomly shifted. The work runs inside the lock from
 * the socket status table. The grid string, plus a start index and a count, goes to
 * getCoordinates, which turns index numbers into row/column positions. In the default mode each
 * runserver takes a contiguous run of grid indices. In "uniform" mode the indices are dealt out
 * round-robin. Each runserver gets one set request, all requests are sent together, and timeouts
 * or stat errors are printed to err.
 */
package runcontrol.commands;

import gui.XYAddress;

import hypercast.MonitorAndControl.I_Monitor;
import hypercast.MonitorAndControl.MonMessage;
import hypercast.util.XmlUtil;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.util.StringTokenizer;

import runcontrol.CommandFailureException;
import runcontrol.CommandRunner;
import runcontrol.RunControl;
import runcontrol.RunControlCommand;

/**
 * This class executes the set_grid_coords RunControl command to assign coordinates to the nodes of an overlay so that they form a grid.
 *
 */
public final class SetGridCoordsCommand extends RunControlCommand {
  /**
   * Compile-time switch for the System.out tracing below; while false those prints never run.
   */
  private static final boolean debug = false;

  /**
   * Initializes the class.
   *
   * @param runControl The frame that the command should interact with.
   */
  public SetGridCoordsCommand(RunControl runControl) {
    this.runControl = runControl;
  }

  public String description() {
    return "assigns DT logical address so that nodes form a square grid.";
  }

  public String longDescription() {
    return "sets the coordinates of a DT network so that the nodes are " +
           "arranged into a square grid structure.";
  }

  public String parameterDescription() {
    return "A single string of the form: 5x5x100x100x100x100 - "+
            "NumberOfGridRows x NumberOfGridColumns x StartXCoordinate x StartYCoordinate x "+
            "NeighborColumnDistance x NeighborRowDistance\n"+
            "followed optionally by a random shift factor (default "+RANDOM_SHIFT_FACTOR+"), "+
            "followed optionally by the string \"uniform\" which means that "+
            "successive entries of the grid should use a socket on the next runserver if "+
            "multiple runservers are available";
  }

  public int minParameters() {
    return 1;
  }

  public int maxParameters() {
    return 3;
  }

  public boolean validWithProtocol(String protocol) {
    return protocol.equals("DT");
  }

  public String name() {
    return "set_grid_coords";
  }

  /**
   * Default value for the shift factor when the optional second parameter is missing; each
   * coordinate gets up to this much added through getCoordinates.
   */
  private static final int RANDOM_SHIFT_FACTOR = 20;

  public void action(String command, String grid, String factor, String uniformString, 
                     StringTokenizer st, BufferedReader in, PrintWriter out,
                     PrintWriter err) throws Exception {

    // Lock block here...
    synchronized (runControl.getSocketStatusTable().getLock()) {
      if (debug)
          System.out.println("set_grid_coords: got lock");

      // Entry i is the number of nodes that runserver i hosts in this experiment; a zero entry
      // means the runserver takes no part.
      int[] nodesOnServer = runControl.getSocketStatusTable().getNodesOnServer();
      int nODA = countAllocatedRunServers(nodesOnServer);
      // Passing nODA avoids counting again; opdaIndices[k] is the runserver index that queries[k]
      // and responses[k] belong to.
      int[] opdaIndices = getAllocatedRunServerIndices(nodesOnServer, nODA);

      // Random shift factor added to each coordinate
      final int nX;
      // An explicit factor of 0 removes the random shift, since every offset is multiplied by it.
      if (factor != null) {
        nX = toInt(factor);
      } else {
        nX = RANDOM_SHIFT_FACTOR;
      }
      // Only a third parameter equal to "uniform", in any letter case, picks round-robin mode; any
      // other value gives the block mode.
      boolean isUniform = (uniformString != null && uniformString.equalsIgnoreCase("uniform"));

      int ipn = 0;
      MonMessage[] queries = new MonMessage[nODA];
      I_Monitor m = runControl.getMonitor();

      if (isUniform) {
        if (nODA == 0) {
          throw new CommandFailureException("not enough sockets! in fact, no sockets at all!");
        }
        // Uniform distribution; next 'runserver' after a node gets the next grid element.
        int[] numSockets = new int[nODA];
        // Copies each runserver's node count into a countdown of free sockets, in the same order
        // as opdaIndices.
        for (int i = 0; i < nODA; i++) {
          int odaNumber = opdaIndices[i];
          int numNodes = nodesOnServer[odaNumber];
          numSockets[i] = numNodes;
        }
        StringTokenizer st2 = new StringTokenizer(grid, "x");
        int xCount = toInt(st2.nextToken().trim());
        int yCount = toInt(st2.nextToken().trim());
        // Round-robin stops once every grid cell is placed, so it places rows times columns
        // addresses no matter how many sockets exist.
        int ipnQuit = xCount * yCount;
        int socketIndex = 0;
        // A count of 1 makes getCoordinates return exactly one address, for grid index ipn.
        int socketOffset = 1;
        while (ipn < ipnQuit) {
          // Adds the "x" separator only when the user's grid string lacks a trailing one, so the
          // tokenizer sees exactly eight fields.
          XYAddress[] address = getCoordinates(grid + (grid.endsWith("x") ? "" : "x") + ipn + "x" + socketOffset, nX);
          // Takes one socket from the current runserver; going below zero means that runserver has
          // more grid cells than sockets, and the command fails.
          numSockets[socketIndex]--;
          if (numSockets[socketIndex] < 0) {
            throw new CommandFailureException("not enough sockets!");
          }
          // create a new message for this odaNumber if needed
          if (queries[socketIndex] == null) {
            queries[socketIndex] = m.createSetRequest();
          }
          int x = address[0].getX();
          int y = address[0].getY();
          String point = x+","+y;
          int numNodes = nodesOnServer[opdaIndices[socketIndex]];
          // Converts the countdown into a 1-based socket number: with 3 nodes and 2 left after the
          // decrement, the socket is 3 - 2 = 1.
          int socknum = numNodes - numSockets[socketIndex]; // which socket to use?
          String xpath = "/Portal/Appl/Socket["+socknum+"]/Node/LogicalAddress";
          if (debug)
            System.out.println("set_coords for socket "+socknum+" at runserver "+opdaIndices[socketIndex]+
                               " value "+point);
          queries[socketIndex].addStat(XmlUtil.createXPath(xpath), 
              XmlUtil.getXmlValue(XmlUtil.createDocument(), xpath, point));
          // Moves on to the next runserver. With two runservers of two nodes each on a 2x2 grid,
          // index 0 goes to A socket 1, 1 to B socket 1, 2 to A socket 2 and 3 to B socket 2.
          socketIndex = (socketIndex+1) % opdaIndices.length;
          ipn++;
        }
      } else {
        // Not uniform distribution; each runserver gets a contiguous block of grid elements.
        for (int i = 0; i < opdaIndices.length; i++) {
          int odaNumber = opdaIndices[i];
          int numNodes = nodesOnServer[odaNumber];
          if (numNodes > 0) {

            // Asks for numNodes addresses starting at the running grid index ipn. For node counts
            // 3 and 2, the first runserver gets indices 0-2 and the second gets 3-4.
            XYAddress[] address = getCoordinates(grid+(grid.endsWith("x")?"":"x") + ipn + "x" + numNodes,nX);

            // create a new message for this odaNumber
            queries[i] = m.createSetRequest();

            // Socket positions in the XPath are 1-based, so address j goes to Socket[j+1].
            for (int j = 0; j < numNodes; j++) {
              int x = address[j].getX();
              int y = address[j].getY();
              String point = x+","+y;
              String xpath = "/Portal/Appl/Socket["+(j+1)+"]/Node/LogicalAddress";
              queries[i].addStat(XmlUtil.createXPath(xpath), 
                  XmlUtil.getXmlValue(XmlUtil.createDocument(), xpath, point));
            }
            // Advances the grid index so the next runserver continues where this one stopped.
            ipn += numNodes;
          } else {
            throw new IllegalArgumentException("RunServer with no nodes allocated to this experiment encountered when calculating grid coordinates");
          }
        }
      }

      CommandRunner commandRunner = runControl.getCommandRunner();
      // Replies come back in the same order as opdaIndices; a null entry means that runserver sent
      // no acknowledgement before the timeout.
      MonMessage[]  responses = commandRunner.sendQueries(opdaIndices, queries);
      // Go through the responses. Make sure they were acked and have any errors in
      // the stats.
      for (int i = 0; i < opdaIndices.length; i++) {
        if (debug) System.out.println("message "+i+" to "+opdaIndices[i]+": "+queries[i].toString());
        if (responses[i] == null) {
          err.println("Message was not acknowledged (timeout occurred) by RunServer with index "+opdaIndices[i]);
        } else {
          // Checks every stat in the reply, not only the first, and reports each one flagged as an
          // error.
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
   * Counts runservers with at least one node; this count sets the size of the index and query
   * arrays.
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

  private int[] getAllocatedRunServerIndices(int[] nodesOnServer) {
    return getAllocatedRunServerIndices(nodesOnServer, -1);
  }

  private int[] getAllocatedRunServerIndices(int[] nodesOnServer, int nODA) {
    // Zero or a negative count means the caller gave none, so the count is worked out here.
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
   * Gets a sets of coordinates.
   *
   * @param input The coordinate information.
   * @param factor A semi-arbitrary value added to each coordinate.
   * @return An array of the specified coordinates.
   */
  private XYAddress[] getCoordinates(String input, int factor) {
    StringTokenizer st = new StringTokenizer(input, "x");
    // The six grid fields plus the appended start index and count make eight "x"-separated tokens;
    // any other number means the grid string was malformed.
    if(st.countTokens()!=8){
      throw new IllegalArgumentException("The input to set the grid coordinate is incorrect: "+input);
    }
    int nRows = toInt(st.nextToken().trim());
    int nCols = toInt(st.nextToken().trim());
    int xinit = toInt(st.nextToken().trim());
    int yinit = toInt(st.nextToken().trim());
    int xinter = toInt(st.nextToken().trim());
    int yinter = toInt(st.nextToken().trim());
    // what node no. is this?
    int ipn = toInt(st.nextToken().trim());
    int nNodes = toInt(st.nextToken().trim());

    int yIndex;
    int xIndex;
    XYAddress[] coordinates=new XYAddress[nNodes];

    // Loop over group of runserver
    for (int i = 0; i < nNodes; i++) {
      // Turns the linear index into row and column: on a 5-column grid, index 7 gives row 1,
      // column 2. With a start of 100 and spacing of 100, that gives x = 300 and y = 200 before
      // the shift.
      yIndex = ipn / nCols;
      xIndex = ipn % nCols;

      // Each axis gets its own random draw, scaled by factor and truncated toward zero.
      int x = xinit+xIndex*xinter+(int)(factor * rand.nextDouble());
      int y = yinit+yIndex*yinter+(int)(factor * rand.nextDouble());
      coordinates[i] = new XYAddress(x,y);

      // Consecutive nodes take consecutive grid indices, so they fill a row from left to right and
      // then wrap to the next row.
      ipn++;
    }

    return coordinates;
  }

  private RunControl runControl;
}
