/*
 * Builds the run-control window around a display window, a RunNetwork and the given RunControl,
 * then starts a daemon thread that refreshes the network from the portals and repaints every two
 * seconds. Choice, checkbox and button events go through itemStateChanged and actionPerformed.
 * Each handler changes the display window, then calls setViewState so the controls again show its
 * auto-fit flag, view mode and overlay ID. The command box passes its line to RunControl.execute,
 * and the text area collects that output along with refresh errors.
 */
package gui;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

import runcontrol.RunControl;

/**
 * The run-control window: draws the overlay as the portals report it, and runs the console's
 * commands from its command box.
 */
public class RunControlGUI extends Frame
  implements ActionListener, ItemListener, TextListener, Runnable {

  /**
   * MODES and MODE_NAMES are parallel: the Mode choice lists MODE_NAMES in order, so its selected
   * index picks the edit mode from MODES, and setMode searches MODES to turn a mode back into an
   * index; both must keep the same length and order.
   */
  static final int[] MODES = {GUI_DisplayWindow.EDIT_NODE, GUI_DisplayWindow.EDIT_TREE,
    GUI_DisplayWindow.EDIT_MOVE, GUI_DisplayWindow.EDIT_CENTER, GUI_DisplayWindow.EDIT_ZOOMIN,
    GUI_DisplayWindow.EDIT_ZOOMOUT, GUI_DisplayWindow.EDIT_ZOOMWIN, GUI_DisplayWindow.EDIT_REMOVE};
  static final String[] MODE_NAMES = {"Node", "Tree", "Move", "Center", "Zoom in", "Zoom out",
    "Zoom window", "Remove"};

  Color dwColor = Color.white;
  float zoominFactor = 2;
  float zoomoutFactor = 0.5f;

  private RunControl runControl;
  private RunNetwork overlay;
  GUI_DisplayWindow dw;

  Choice ch_mode = new Choice();
  Choice ch_view = new Choice();
  Choice ch_map = new Choice();
  Choice ch_overlay = new Choice();
  Button b_back = new Button("Back");
  Button b_forward = new Button("Forward");
  Button b_reset = new Button("Reset");
  Button b_submit = new Button("Submit");
  Checkbox cb_logical = new Checkbox("logical edges", true);
  Checkbox cb_labels = new Checkbox("labels", true);
  Checkbox cb_phyaddr = new Checkbox("physical address", false);
  Checkbox cb_hostname = new Checkbox("host name", true);
  Checkbox cb_multicast = new Checkbox("multicast tree", true);
  Checkbox cb_autofit = new Checkbox("auto fit", true);
  Checkbox cb_hideother = new Checkbox("hide others", false);
  TextField tf_search = new TextField(12);
  JComboBox cb_runControl_input = new JComboBox();
  TextArea ta = new TextArea(6, 80);

  public RunControlGUI(RunControl runControl) {
    super("RunControl");
    this.runControl = runControl;
    overlay = new RunNetwork(runControl);
    dw = new GUI_DisplayWindow(this);
    MapFactory mapFactory = new MapFactory();
    dw.setMapFactory(mapFactory);

    for (int i = 0; i < MODE_NAMES.length; i++) {
      ch_mode.add(MODE_NAMES[i]);
    }
    // The order of these two items defines the view-mode codes, since the selected index goes to
    // dw.setViewMode and setViewState selects dw.view_mode as an index: logical is 0, geographic
    // is 1.
    ch_view.add("logical");
    ch_view.add("geographic");
    // Item 0 is automatic, so the factory's map i appears at choice index i + 1; dw.setMap
    // receives the choice index unchanged.
    ch_map.add("automatic");
    for (int i = 0; i < mapFactory.getMapCount(); i++) {
      ch_map.add(mapFactory.getMap(i).getName());
    }
    cb_runControl_input.setEditable(true);

    Panel controls = new Panel(new FlowLayout(FlowLayout.LEFT));
    controls.add(new Label("Mode"));
    controls.add(ch_mode);
    controls.add(new Label("View"));
    controls.add(ch_view);
    controls.add(new Label("Map"));
    controls.add(ch_map);
    controls.add(b_back);
    controls.add(b_forward);
    controls.add(b_reset);
    controls.add(new Label("Overlay ID"));
    controls.add(ch_overlay);
    Panel boxes = new Panel(new FlowLayout(FlowLayout.LEFT));
    Checkbox[] checkboxes = {cb_logical, cb_labels, cb_phyaddr, cb_hostname, cb_multicast,
                             cb_autofit, cb_hideother};
    for (int i = 0; i < checkboxes.length; i++) {
      boxes.add(checkboxes[i]);
      checkboxes[i].addItemListener(this);
    }
    boxes.add(new Label("Search"));
    boxes.add(tf_search);
    Panel north = new Panel(new GridLayout(2, 1));
    north.add(controls);
    north.add(boxes);

    Panel command = new Panel(new BorderLayout());
    command.add(cb_runControl_input, BorderLayout.CENTER);
    command.add(b_submit, BorderLayout.EAST);
    Panel south = new Panel(new BorderLayout());
    south.add(command, BorderLayout.NORTH);
    south.add(ta, BorderLayout.CENTER);

    add(north, BorderLayout.NORTH);
    add(dw, BorderLayout.CENTER);
    add(south, BorderLayout.SOUTH);

    Choice[] choices = {ch_mode, ch_view, ch_map, ch_overlay};
    for (int i = 0; i < choices.length; i++) {
      choices[i].addItemListener(this);
    }
    Button[] buttons = {b_back, b_forward, b_reset, b_submit};
    for (int i = 0; i < buttons.length; i++) {
      buttons[i].addActionListener(this);
    }
    tf_search.addTextListener(this);
    addWindowListener(new WindowAdapter() {
        public void windowClosing(WindowEvent e) {
          System.exit(0);
        }
      });
    setSize(1000, 750);
    dw.recordCurrentView();

    // The refresher starts last, after every field it uses is set; as a daemon it does not keep
    // the JVM alive.
    Thread refresher = new Thread(this, "refresh");
    refresher.setDaemon(true);
    refresher.start();
  }

  RunNetwork getOverlay() {
    return overlay;
  }

  /** Refreshes the overlay and repaints every two seconds. */
  public void run() {
    // A failing refresh is reported in the text area and the loop goes on, repainting whatever the
    // network last held; an interrupt during the sleep ends the thread.
    while (true) {
      try {
        overlay.refresh();
      } catch (Exception e) {
        printWarning("refresh: " + e);
      }
      dw.repaint();
      try {
        Thread.sleep(2000);
      } catch (InterruptedException e) {
        return;
      }
    }
  }

  /**
   * A mode not found in MODES leaves the choice as it was but is still passed to the display
   * window.
   */
  void setMode(int m) {
    for (int i = 0; i < MODES.length; i++) {
      if (MODES[i] == m) {
        ch_mode.select(i);
      }
    }
    dw.setEditMode(m);
  }

  /** Brings the auto-fit box, the view choice and the overlay choice in line with the window. */
  void setViewState() {
    cb_autofit.setState(dw.auto_fit);
    ch_view.select(dw.view_mode);
    updateOverlayIDList();
  }

  void printWarning(String text) {
    ta.append(text + "\n");
  }

  void updateOverlayIDList() {
    // RunNetwork only ever appends overlay IDs, so a changed count means new IDs; the choice is
    // rebuilt only then, and validate lays the panel out again since the choice's width may
    // change.
    Vector ids = overlay.getOverlayIDs();
    if (ch_overlay.getItemCount() != ids.size()) {
      ch_overlay.removeAll();
      for (int i = 0; i < ids.size(); i++) {
        ch_overlay.add((String) ids.elementAt(i));
      }
      validate();
    }
    // Null until a refresh has seen an overlay; then nothing is selected.
    if (overlay.getOverlayID() != null) {
      ch_overlay.select(overlay.getOverlayID());
    }
  }

  /** Runs the command box's line, shows what it printed, and returns RunControl's result. */
  boolean submitRunControlCommand() {
    // Reads the editor's text rather than the selected item, so a line typed but not yet committed
    // is the one run.
    String line = String.valueOf(cb_runControl_input.getEditor().getItem()).trim();
    StringWriter out = new StringWriter();
    StringWriter err = new StringWriter();
    // Output and errors go to separate buffers, and no input reader is given, so a command that
    // reads further lines receives null for it.
    boolean ok = runControl.execute(line, null, new PrintWriter(out), new PrintWriter(err));
    // The prompt line comes first, then the output, then the errors, trimmed so an empty result
    // adds no trailing blank line.
    printWarning(("> " + line + "\n" + out + err).trim());
    // A line enters the box's list only the first time it is run, so repeated commands are not
    // listed twice.
    if (((DefaultComboBoxModel) cb_runControl_input.getModel()).getIndexOf(line) < 0) {
      cb_runControl_input.addItem(line);
    }
    return ok;
  }

  public void itemStateChanged(ItemEvent e) {
    Object source = e.getSource();
    if (source == ch_mode) {
      dw.setEditMode(MODES[ch_mode.getSelectedIndex()]);
    } else if (source == ch_view) {
      dw.setViewMode(ch_view.getSelectedIndex());
    } else if (source == ch_map) {
      dw.setMap(ch_map.getSelectedIndex());
    } else if (source == ch_overlay) {
      // Setting the ID rebuilds the displayed nodes for it at once rather than at the next
      // refresh.
      overlay.setOverlayID(ch_overlay.getSelectedItem());
      dw.recordCurrentView();
    } else if (source == cb_logical) {
      dw.setDisplayLogical(cb_logical.getState());
    } else if (source == cb_labels) {
      dw.setDisplayNodeLabels(cb_labels.getState());
    } else if (source == cb_phyaddr) {
      dw.setDisplayNodePhyAddr(cb_phyaddr.getState());
    } else if (source == cb_hostname) {
      dw.setDisplayNodeHostName(cb_hostname.getState());
    } else if (source == cb_multicast) {
      dw.setDisplayMulticast(cb_multicast.getState());
    } else if (source == cb_autofit) {
      dw.setAutoFit(cb_autofit.getState());
    }
    setViewState();
    dw.repaint();
  }

  public void actionPerformed(ActionEvent e) {
    Object source = e.getSource();
    if (source == b_back) {
      dw.backView();
    } else if (source == b_forward) {
      dw.forwardView();
    } else if (source == b_reset) {
      // Auto fit is turned off after dw.reset and before the view is recorded, so the recorded
      // view is taken with auto fit off.
      dw.reset();
      dw.setAutoFit(false);
      dw.recordCurrentView();
    } else if (source == b_submit) {
      submitRunControlCommand();
    }
    setViewState();
    dw.repaint();
  }

  public void textValueChanged(TextEvent e) {
    // Each edit of the search box only repaints the display window; nothing else changes here.
    dw.repaint();
  }

  public static void main(String[] args) {
    // The arguments are those of RunControl.fromArguments, which exits when fewer than two are
    // given.
    new RunControlGUI(RunControl.fromArguments(args)).setVisible(true);
  }
}
