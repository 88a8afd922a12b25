/*
 * Sets one statistic, chosen by an XPath, on the local monitor, on a single portal, or on every
 * active portal. The new value comes either from the command text or from an XML file given with
 * "-f". makeValue builds the value element. setPortalStats wraps it in a set request, sends it
 * through the command runner and reports the reply. Monitor errors and portal errors are printed
 * to err.
 */
package runcontrol.commands;

import hypercast.HyperCastStatsException;
import hypercast.MonitorAndControl.I_Monitor;
import hypercast.MonitorAndControl.MonMessage;
import hypercast.MonitorAndControl.NoSuchPortalException;
import hypercast.util.XmlUtil;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.ParseException;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import runcontrol.CommandRunner;
import runcontrol.RunControl;
import runcontrol.RunControlCommand;

/**
 * This class executes the set_value RunControl command.
 *
 */
public final class SetValueCommand extends RunControlCommand {
  /**
   * Initializes the class.
   *
   * @param runControl The corresponding RunControl instance.
   */
  public SetValueCommand(RunControl runControl) {
    this.runControl = runControl;
  }

  public String parameterDescription() {
    return "[monitor | portalindex | all] [Xpathexpression] [newValue | -f fname]";
  }

  public String name() {
    return "set_value";
  }

  public String description() {
    return "Modifies a statistic at a RunServer application or at the monitor";
  }

  public String longDescription() {
    return "Modifies a statistic at a RunServer application or at the monitor. \n"+
           "The command has three mandatory arguments. The first argument can \n"+
           "specify a RunServer by the index of a portal in the portal list of \n"+
           "the monitor. If the argument is set to monitor, the command accesses \n"+
           "the monitor in the RunControl application. The second argument \n"+
           "specifies the requested statistic in terms of a XPath expression.  \n"+
           "The third argument is the new value of the statistic. For statistics \n"+
           "that use a built-in type of XML schema, e.g., integers, strings, etc., \n"+
           "the  new value of the statistic can be typed in as a text string. \n"+
           "Otherwise, the new value of the statistic is provided as a well-formed \n"+
           "XML document stored in file fname.\n";
  }

  public int minParameters() {
    return 3;
  }

  public int maxParameters() {
    return 4;
  }

  public void action(String command, String portal, String statPath, String valueExpression, 
                     StringTokenizer st, BufferedReader in, PrintWriter out,
                     PrintWriter err) throws Exception {

    I_Monitor m = runControl.getMonitor();

    // Any token after the value expression is taken as the file name. makeValue reads it only when
    // the value expression is "-f".
    String fileName = null;
    if (st.hasMoreElements()) {
      fileName = st.nextToken();
    }
    // The local monitor is set directly with no message exchange; a stats exception is printed
    // rather than thrown.
    if(portal.equals("monitor")){
      try {
        Document doc = XmlUtil.createDocument();
        runControl.getMonitor().setStats(doc, XmlUtil.createXPath(statPath), 
            makeValue(statPath, valueExpression, fileName));
      } catch(HyperCastStatsException hcse){
        err.println("ERROR: " + hcse.toString());      
      }
      return;
    }else if(portal.equals("all")){ // master broadcast
      //      NO TRANSACTION SUPPORT.
      int[] active = m.getActivePortalIndices();
      // Each active portal gets its own request, and a new value element is built for each one. A
      // failure on one portal does not undo the portals already set.
      for (int i = 0; i<active.length; i++)
        setPortalStats(active[i], statPath, 
           makeValue(statPath, valueExpression, fileName), out, err);

    }else{ // set stats of one portal
      // Which portal does the user want?
      int portalIndex = toInt(portal);

      // Only rejects indices past the last index in the list of all portals, which can be larger
      // than the list of active portals used for "all".
      if(portalIndex>m.getAllPortalIndices().length-1){
        throw new IllegalArgumentException("\"" +portalIndex+ 
                              "\" is not the index of any Portal.");
      }

      setPortalStats(portalIndex, statPath, 
        makeValue(statPath, valueExpression, fileName), out, err);
    }
  }

  private Element makeValue(String statPath, String valueExpression, 
                           String fileName) 
            throws FileNotFoundException, ParseException, 
                   IOException {

    Element el;
    // "-f" takes the root element of the XML file as the value. Any other text is turned into a
    // typed value through the stat's XPath.
    if(valueExpression.equals("-f")){
      if ( fileName == null)
        throw new IllegalArgumentException("must specify a file name");
      el = XmlUtil.createDocument(fileName).getDocumentElement();
    } else {
      el = XmlUtil.getXmlValue(XmlUtil.createDocument(), statPath, valueExpression);
    }
    return el;
  }

  private void setPortalStats(int portalIndex, String statPath, Element el, 
                              PrintWriter out, PrintWriter err) 
            throws InterruptedException, NoSuchPortalException, 
                   HyperCastStatsException {

    I_Monitor m = runControl.getMonitor();
    CommandRunner commandRunner = runControl.getCommandRunner();

    // Set a statistic.
    MonMessage query = m.createSetRequest();
    // The set request holds just this one stat, so the reply is checked against the same XPath
    // below.
    query.addStat(XmlUtil.createXPath(statPath), el);

    // A null reply means no acknowledgement came back.
    MonMessage reply = commandRunner.sendQuery(portalIndex, query);
    if(reply == null){
      err.println("Message was unacknowledged.");
    }else if(reply.isStatError(XmlUtil.createXPath(statPath))){
      err.println("ERROR: " + 
        XmlUtil.getScalarValue(reply.getStatValue(XmlUtil.createXPath(statPath))));
    }else{
      out.println("Portal "+portalIndex+": the set_value command finishes successfully.");
    }
  }

  private RunControl runControl;

}
