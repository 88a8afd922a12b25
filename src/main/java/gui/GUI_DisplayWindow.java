/*
 * Draws an overlay network on an AWT panel and turns mouse input into node selection,
 * multicast-tree selection, panning, zooming and node removal. Nodes live in model coordinates:
 * either the overlay's own addresses or geographic positions projected through a map. scaleToPoint
 * and scaleToNode convert between those coordinates and panel pixels using scale, viewX and viewY.
 * Each repaint goes through update, which draws into an off-screen image, and paint, which first
 * refreshes the map, search text and auto-fit and then draws edges, nodes, labels, status text and
 * the multicast tree in that order. Navigation steps are pushed onto a ViewHistory for back and
 * forward, and separate saved views let the logical and geographic modes each keep their own
 * position.
 */
package gui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

//
// Display window for the overlay network
//
class GUI_DisplayWindow extends Panel implements MouseMotionListener,
			       MouseListener, ActionListener {

  /**
   * Mouse modes: mousePressed, mouseDragged and mouseReleased branch on edit_mode, and setEditMode
   * picks the cursor and clears state for each one.
   */
  final static int EDIT_NODE    = 0; // select node to observe
  final static int EDIT_TREE    = 1; // select node to observe multicast tree
  final static int EDIT_MOVE    = 2; // move displayed region
  final static int EDIT_CENTER  = 4; // centralize displayed region
  final static int EDIT_ZOOMIN  = 5; // zoom in the displayed region
  final static int EDIT_ZOOMOUT = 6; // zoom out the displayed region
  final static int EDIT_ZOOMWIN = 7; // zoom the displayed region to the window
  final static int EDIT_REMOVE  = 8; // kill the node

  MouseAdapter current_listener;
  int edit_mode = EDIT_NODE;

  // 0: reachability view, 1: geographic view
  int view_mode = 0;

  /**
   * Back and forward list of views; recordCurrentView pushes onto it after a navigation step, and
   * backView and forwardView read from it.
   */
  ViewHistory viewHistory;

  /**
   * The last view kept for each display mode, so setViewMode can return to the earlier position
   * when switching between logical and geographic display.
   */
  View geoView;
  View logView;

  /**
   * Pixels per model unit; viewX and viewY are the model coordinates drawn at the panel's top-left
   * corner, and scaleToPoint and scaleToNode depend on all three.
   */
  float scale = 1;
  int   viewX;
  int   viewY;

  RunControlGUI the_gui;

  /**
   * Layer switches read by paint; each setter below repaints after changing one. While auto_fit is
   * on, every paint calls bestfit, which replaces any manual view.
   */
  boolean display_logical;
  boolean display_node_labels;
  boolean display_node_phyaddr;
  boolean display_node_hostname;
  boolean display_multicast;
  boolean auto_fit;

  /**
   * Shared by the three label painters.
   */
  static Font nodeFont = new Font("Helvetica",Font.PLAIN,10);
  Font time_font = new Font("Helvetica",Font.BOLD,14);

  // record most recent multicast root selected
  OverlayNode multicastRoot;

  // record most recent selected node
  OverlayNode selectedNode;

  /**
   * map supplies the background image and the projection in geographic mode; map_fixed stops
   * updateMap from replacing a map chosen through setMap.
   */
  MapFactory mapFactory;
  Map map;
  boolean  map_fixed = false;
  GeoAddress upleft;
  GeoAddress downright;

  // current search text, refreshed on every paint
  String searchText;

  /**
   * Starts with edges, names, host names, the multicast tree and auto-fit on and physical
   * addresses off, and listens to its own mouse events.
   */
  public GUI_DisplayWindow(RunControlGUI the_gui) {
    this.the_gui = the_gui;

    // default display
    display_logical = true;
    display_node_labels = true;
    display_node_phyaddr = false;
    display_node_hostname = true;
    display_multicast = true;
    auto_fit = true;

    setBackground(this.the_gui.dwColor);
    addMouseListener(this);
    addMouseMotionListener(this);

    viewHistory = new ViewHistory();
  }

  /**
   * Does not repaint; callers either repaint or rely on the next paint.
   */
  void setScale(float s) {
    if (scale != s) {
      scale = s;
    }
  }

  /**
   * Marks a node for magenta drawing when the hide-others box is off and the node matches a
   * non-empty search text; it uses searchText as last read by paint.
   */
  boolean isHighLight(OverlayNode pnode){
    RunNode cnode = (RunNode) pnode.getProtocol();

    if ((!the_gui.cb_hideother.getState()) && !searchText.equals("") && cnode.matchSearch(searchText))

      return true;
    return false;
  }

  /**
   * With hide-others on, only running nodes that match the search pass; otherwise every running
   * node passes. Every painter and bestfit filter nodes through this check.
   */
  boolean isValidNode(OverlayNode pnode){

    RunNode cnode = (RunNode) pnode.getProtocol();

    if (the_gui.cb_hideother.getState()){
      if (cnode.matchSearch(searchText)){
        return isRunningNode(pnode);
      }
      else
        return false;
    }
    else
      return isRunningNode(pnode);
  }

  boolean isRunningNode(OverlayNode pnode){

    RunNode cnode = (RunNode) pnode.getProtocol();
    return cnode.running;
  }

  /**
   * Snapshot of the position, zoom, mode, auto-fit flag and overlay ID, used for the history and
   * for the per-mode saved views.
   */
  View getCurrentView() {
    return new View(scale, viewX, viewY, view_mode, auto_fit, the_gui.getOverlay().getOverlayID());
  }

  /**
   * The first recorded view also fills geoView when none has been saved, so setViewMode has a view
   * to restore on the first switch into geographic mode.
   */
  void recordCurrentView(){
    viewHistory.addView(getCurrentView());
    if(geoView == null)
      geoView = getCurrentView();
  }

  void restoreView(View v){
    restoreView(v,true);
  }

   /**
    * Copies every field back and repaints; passing false for setOverlayID lets a mode switch keep
    * the overlay currently shown. A view saved with auto-fit on also switches this panel and the
    * GUI to node mode, unless tree mode is active.
    */
   void restoreView(View v, boolean setOverlayID) {
     scale = v.scale;
     viewX = v.viewX;
     viewY = v.viewY;
     view_mode = v.mode;
     setAutoFit(v.autofit);
     if(v.autofit && (edit_mode != EDIT_TREE)){
       setEditMode(EDIT_NODE);
       the_gui.setMode(EDIT_NODE);
     }
     if (setOverlayID)
       the_gui.getOverlay().setOverlayID(v.overlayID);
     the_gui.setViewState();
     repaint();
   }

   /**
    * A null from the history means there is nothing further back, and the view is left unchanged;
    * forwardView works the same way.
    */
   void backView(){
     View v = viewHistory.back();
     if(v != null)
       restoreView(v);
   }

   void forwardView(){
     View v = viewHistory.forward();
     if(v != null)
       restoreView(v);
   }

  /**
   * Starts with the whole-world map, with corners given as longitude then latitude: (-180, 90)
   * top-left and (180, -90) bottom-right.
   */
  public void setMapFactory(MapFactory factory){
    mapFactory = factory;
    upleft = new GeoAddress(-180,90);
    downright = new GeoAddress(180,-90);
    map = mapFactory.getMap(upleft,downright);
  }

   /**
    * ID 0 means the map is chosen automatically from node positions. Any other ID selects factory
    * map mapID - 1, so ID 3 fetches map 2, and pins it until ID 0 is chosen again.
    */
   public void setMap(int mapID){

     if(mapID == 0) {
       map_fixed = false;
       updateMap();
     }
     else{
       map_fixed = true;
       map = mapFactory.getMap(mapID-1);
     }
   }

  /**
   * In geographic mode without a pinned map, asks the factory for a map covering the bounding box
   * of the active nodes' geographic addresses. With no active nodes the current map is kept.
   */
  public void updateMap(){

    if(view_mode == 1 && !map_fixed){

      RunNetwork overlay = the_gui.getOverlay();

      Vector pNodes = overlay.active_nodes;

      // Each bound starts at the opposite extreme so the first node sets both its minimum and its
      // maximum; nodes at longitudes 10 and -20 give the range -20 to 10.
      float minlongtitude = 180;
      float maxlongtitude = -180;
      float minlatitude = 90;
      float maxlatitude = -90;

      for (int index = 0; index < pNodes.size(); index++){

        OverlayNode pnode = (OverlayNode) pNodes.elementAt(index);

        RunNode cnode = (RunNode) pnode.getProtocol();

        GeoAddress geoAddr = cnode.getGeoAddress();

        if(geoAddr.longitude < minlongtitude) minlongtitude = geoAddr.longitude;
        if(geoAddr.longitude > maxlongtitude) maxlongtitude = geoAddr.longitude;
        if(geoAddr.latitude < minlatitude) minlatitude = geoAddr.latitude;
        if(geoAddr.latitude > maxlatitude) maxlatitude = geoAddr.latitude;
      }

      if(overlay.active_nodes.size() >0) {

        Map tmpMap = map;

        // The top-left corner is (min longitude, max latitude) and the bottom-right is (max
        // longitude, min latitude), the same order setMapFactory uses.
        map = mapFactory.getMap(new GeoAddress(minlongtitude, maxlatitude),new GeoAddress(maxlongtitude, minlatitude));

        // Compared by reference, so a message is printed only when the factory returns a different
        // map object.
        if(tmpMap != map){
          System.out.println("Map switching to " + map.getName());
        }
      }
    }
  }

  /**
   * Logical mode uses the overlay's own address, and geographic mode projects the node's
   * geographic address through the current map. Every painter and bestfit go through this, so both
   * modes share one drawing path.
   */
  XYAddress getNodeAddress(OverlayNode pnode){
    RunNode cnode = (RunNode) pnode.getProtocol();

    if(view_mode == 0)
      return pnode.getAddress();
    else{
      return map.getPositionOnMap(cnode.getGeoAddress());
    }
  }

  //
  //
  //
  private Image offScreenBuffer; // Entire graph
  private Graphics offGraphics;

  /**
   * Double buffering: the frame is drawn off-screen and copied in one drawImage, and overriding
   * update keeps AWT from clearing the panel before painting.
   */
  public synchronized void update(Graphics g) {
    // if the offScreenBuffer doesn't reflect the current screen size, create a
    // new buffer with the correct size
    if(offScreenBuffer == null ||
       offScreenBuffer.getWidth(this)!=this.getSize().width ||
       offScreenBuffer.getHeight(this)!=this.getSize().height) {
      // Recreated only when missing or when its size differs from the panel, so a resize gets a
      // matching buffer.
      offScreenBuffer = createImage(this.getSize().width, this.getSize().height);
    }

    // grab a graphics context for the offscreen image
    offGraphics = offScreenBuffer.getGraphics();

    paint(offGraphics);

    // paint the offscreen image to the screen
    g.drawImage(offScreenBuffer, 0, 0, this);
    // Releases the off-screen graphics; a new one is taken on each update.
    offGraphics.dispose();
  }

  //
  // mult purpose painting
  //
  public synchronized void paint(Graphics g) {
    // Any exception ends this paint early, and the frame keeps whatever was drawn before it.
    try { // ignore all exceptions (such as Array out of bound) and return

    // These steps run before any drawing so the map, the search filter and the auto-fitted view
    // match the current state.
    updateMap();

    searchText = the_gui.tf_search.getText().trim();

    if (auto_fit){

      bestfit();
    }

    // background
    Dimension dim = getSize();

    g.setColor(the_gui.dwColor);
    g.fillRect(0,0,dim.width,dim.height);

    RunNetwork overlay = the_gui.getOverlay();

    // Geographic mode draws the map image under the nodes; logical mode lets the overlay paint its
    // own background with the same view and scale.
    if(view_mode == 1){

      if(map != null){
        // The map image's origin is treated as model point (0,0), so it lands at pixel
        // (-viewX*scale, -viewY*scale) with size map width × scale by map height × scale, lining
        // up with scaleToPoint.
        g.drawImage(map.getImage(),(int)((0 - viewX)*scale),
                    (int)((0 - viewY)*scale),(int)(map.getWidth()*scale),
                    (int)(map.getHeight()*scale),this);



      }
    }
    else{
      overlay.paint(g,viewX,viewY,scale);
    }

    // paint logical edge
    if (display_logical) paint_logical_edges(g);

    // paint the nodes
    paint_nodes(g);


    // Labels are drawn after the nodes so the text sits on top of the shapes.
    if (display_node_labels) paint_nodes_name(g);

    if (display_node_phyaddr) paint_nodes_phyaddr(g);

    if (display_node_hostname) paint_nodes_hostname(g);


    // draw border
    g.setColor(Color.black);
    g.drawLine(0, 0, 0, dim.height - 1);
    g.drawLine(0, 0, dim.width - 1, 0);
    g.drawLine(dim.width - 1, 0, dim.width - 1, dim.height - 1);
    g.drawLine(0, dim.height - 1, dim.width - 1, dim.height - 1);



    // Status block in the top-left corner: the time, the running node count and the reply/query
    // counters, drawn above edges and nodes.
    String l[] = new String[3];
    l[0] = "Time = " + new Date().toString();
    l[1] = "" + this.the_gui.getOverlay().getRunningNodesCount() +" nodes";
    l[2] = "reply/query: "+this.the_gui.getOverlay().replyReceived+"/"+this.the_gui.getOverlay().questSent;
    g.setFont(time_font);
    drawStringArray(l,4,4,g,g.getFontMetrics());


    //draw Tree Structure
    if (display_multicast) drawMulticastTree(g);

    // The zoom rectangle is drawn near the end so edges and nodes cannot cover it.
    if(edit_mode == EDIT_ZOOMWIN)
      paint_zoomwin(g);

    // Calls back into the GUI after each paint to refresh its overlay ID list.
    this.the_gui.updateOverlayIDList();

    } catch(Exception ex) { return; }
  }



  /**
   * The first baseline is y plus the ascent, so the top of the text sits at y; each later line
   * moves down by the font height.
   */
  private void drawStringArray(String [] l, int x, int y, Graphics g,FontMetrics fm){
    int current_y = y + fm.getAscent();

    for(int i = 0 ; i < l.length ; i ++){
      g.drawString(l[i],x,current_y);
      current_y += fm.getHeight();
    }
  }

  /**
   * The edges count as inside, so a point at exactly width or height is still drawn.
   */
  private boolean outsidePanel(Point p){
    Dimension dim = getSize();

    return p.x <0 || p.y < 0 || p.x > dim.width ||
      p.y > dim.height;
  }

  /**
   * Names go 15 pixels below the node centre. Nodes without a name get no label here, and they
   * also get no physical address or host name in the next two painters.
   */
  private void paint_nodes_name(Graphics g){
    for (int index = 0; index < the_gui.getOverlay().getPhyNodes().size(); index ++){
      OverlayNode pnode = (OverlayNode) the_gui.getOverlay().getPhyNodes().elementAt(index);

      if(!isValidNode(pnode))
        continue;

      if(null == pnode.getName())
        continue;

      Point nodeAddress = scaleToPoint(getNodeAddress(pnode));

      nodeAddress.move(nodeAddress.x,nodeAddress.y + 15);

      if(outsidePanel(nodeAddress))
        continue;

      g.setFont(nodeFont);
      g.setColor(Color.black);
      g.drawString(pnode.getName(),nodeAddress.x,nodeAddress.y);
    }

  }

  /**
   * Physical addresses go 25 pixels below the centre, one line under the name.
   */
  private void paint_nodes_phyaddr(Graphics g){
    for (int index = 0; index < the_gui.getOverlay().getPhyNodes().size(); index ++){
      OverlayNode pnode = (OverlayNode) the_gui.getOverlay().getPhyNodes().elementAt(index);

      RunNode cnode = (RunNode) pnode.getProtocol();

      if(!isValidNode(pnode))
        continue;

      if(null == pnode.getName())
        continue;

      Point nodeAddress = scaleToPoint(getNodeAddress(pnode));

      nodeAddress.move(nodeAddress.x,nodeAddress.y + 25);

      if(outsidePanel(nodeAddress))
        continue;

      g.setFont(nodeFont);
      g.setColor(Color.black);
      g.drawString(cnode.getPhysicalNetworkAddress(),nodeAddress.x,nodeAddress.y);
    }

  }

  private void paint_nodes_hostname(Graphics g){
    for (int index = 0; index < the_gui.getOverlay().getPhyNodes().size(); index ++){
      OverlayNode pnode = (OverlayNode) the_gui.getOverlay().getPhyNodes().elementAt(index);

      RunNode cnode = (RunNode) pnode.getProtocol();

      if(!isValidNode(pnode))
        continue;

      if(null == pnode.getName())
        continue;

      int vshift = 25;

      // Host names take the 25-pixel line when physical addresses are hidden and drop to 35 when
      // they are shown, so the two lines never overlap.
      if(display_node_phyaddr) vshift += 10;

      Point nodeAddress = scaleToPoint(getNodeAddress(pnode));

      nodeAddress.move(nodeAddress.x,nodeAddress.y + vshift);

      if(outsidePanel(nodeAddress))
        continue;

      g.setFont(nodeFont);
      g.setColor(Color.black);
      g.drawString(cnode.getHostName(),nodeAddress.x,nodeAddress.y);
    }

  }

  /**
   * Draws each valid node whose centre lies inside the panel as a coloured shape with a small
   * physical-node dot on top.
   */
  private void paint_nodes(Graphics g){
    for (Enumeration e = the_gui.getOverlay().getPhyNodes().elements(); e.hasMoreElements(); ) {

      OverlayNode pnode = (OverlayNode) e.nextElement();

      if(!isValidNode(pnode))
        continue;

      Point nodeAddress = scaleToPoint(getNodeAddress(pnode));

      if(outsidePanel(nodeAddress))
        continue;

      // node without protocol: draw only the physical node

      if(pnode.getProtocol() == null){
              g.setColor(RunNetwork.phyNodeColor);

              g.fillOval(nodeAddress.x - 8 / 2,
                 nodeAddress.y - 8 / 2,
                 8, 8);

              continue;
      }


      protocolInterface lnode = pnode.getProtocol();

      // Colour precedence: the multicast root is red, then the selected node cyan, then a search
      // match magenta, and otherwise the protocol's own colour.
      if(multicastRoot == pnode){ // highlight the multicast root
	g.setColor(Color.red);
      }
      else if (selectedNode == pnode)
              g.setColor(Color.cyan);
      else if(isHighLight(pnode)){
	g.setColor(Color.magenta);
      }else{
        g.setColor(lnode.getColor());
      }


      // shape 0: circle, 2: square, 1: triangle
      if(lnode.getShape() == 0){

        // 8*0.8 and 8*1.6 truncate to 6 and 12, so the circle and the square are both 12×12 and
        // centred on the node.
        g.fillOval(nodeAddress.x - (int)(8*0.8),
                   nodeAddress.y - (int)(8*0.8),
                   (int)(8*1.6), (int)(8*1.6));
      }
      else if(lnode.getShape() == 2){
        g.fillRect(nodeAddress.x - (int)(8*0.8),
                   nodeAddress.y - (int)(8*0.8),
                   (int)(8*1.6), (int)(8*1.6));
      }
      else if(lnode.getShape() == 1){
        // The triangle's apex is 8 pixels above the centre and its base 4 below; 8*0.86 truncates
        // to 6, which gives a 12-pixel base.
        int xpoints[] = new int[3];
        int ypoints[] = new int[3];

        xpoints[0] = nodeAddress.x;
        xpoints[1] = nodeAddress.x - (int)(8*0.86);
        xpoints[2] = nodeAddress.x + (int)(8*0.86);
        ypoints[0] = nodeAddress.y - 8;
        ypoints[1] = nodeAddress.y + 8/2;
        ypoints[2] = nodeAddress.y + 8/2;

        g.fillPolygon(xpoints,ypoints,3);
      }

      // physical node

      g.setColor(RunNetwork.phyNodeColor);

      // An 8-pixel physical-node dot over the shape, offset by 8/2 = 4 so it is centred.
      g.fillOval(nodeAddress.x - 8 / 2,
		 nodeAddress.y - 8 / 2,
		 8, 8);
    }
  }

  /**
   * Neighbours, colours and widths are three enumerations read in step, one element of each per
   * edge, so all three must advance together on every path.
   */
  private void paint_logical_edges(Graphics g){
    for (Enumeration e = the_gui.getOverlay().getPhyNodes().elements(); e.hasMoreElements(); ) {
      OverlayNode pnode = (OverlayNode) e.nextElement();

      if(!isValidNode(pnode))
        continue;

      Enumeration neighbors = pnode.getLogicalNeighbor();
      Enumeration colors = pnode.getLogicalColor();
      Enumeration edge_widths = pnode.getLogicalWidth();

      while ( neighbors.hasMoreElements() ){
        OverlayNode neighbor = (OverlayNode) neighbors.nextElement();

	XYAddress begin = getNodeAddress(pnode);
	XYAddress end = getNodeAddress(neighbor);

	Point point1 = scaleToPoint(begin);
	Point point2 = scaleToPoint(end);

        // An edge is skipped only when both ends lie outside the panel, so edges crossing the
        // border still show. A skipped edge's colour and width are read too, so later edges keep
        // their own.
        if(outsidePanel(point1) && outsidePanel(point2)) {
          colors.nextElement();
          edge_widths.nextElement();
          continue;
        }

	// Each node draws only from itself to the midpoint. The neighbour's own pass draws the other
	// half when it lists this node, so each half carries its owner's colour and width.
	Point middlePoint = new Point((point1.x+point2.x)/2,(point1.y+point2.y)/2);

	Color color = (Color) colors.nextElement();
	g.setColor(color);

	int width = 0,height = 0;

	if((point1.x-middlePoint.x)>0)
	  width = point1.x-middlePoint.x;
	else
	  width = middlePoint.x-point1.x;

	if((point1.y-middlePoint.y)>0)
	  height = point1.y-middlePoint.y;
	else
	  height = middlePoint.y-point1.y;

        // my own version of wide line
	int w = ((Integer)edge_widths.nextElement()).intValue();
	// A wide line is drawn as w parallel one-pixel lines offset across the main direction: a
	// mostly horizontal edge shifts in y, otherwise in x. For w = 3 the offsets are -1, 0 and 1.
	if(width > height){
	  for(int i = 0 ; i < w ; i ++){
	    g.drawLine(point1.x, point1.y - w /2 + i, middlePoint.x,middlePoint.y - w / 2 + i);
	  }
	}else{
	  for(int i = 0 ; i < w ; i ++){
	    g.drawLine(point1.x - w /2 + i, point1.y, middlePoint.x - w/2 +i, middlePoint.y);
	  }
	}
      } // draw logical edges
    } // end of nodes
  }

  public final void setDisplayLogical(boolean d) {
    display_logical = d;
    repaint();
  }

  public final void setDisplayNodeLabels(boolean d) {
    display_node_labels = d;
    repaint();
  }

  public final void setDisplayNodePhyAddr(boolean d) {
    display_node_phyaddr = d;
    repaint();
  }

  public final void setDisplayNodeHostName(boolean d) {
    display_node_hostname = d;
    repaint();
  }

  public final void setDisplayMulticast(boolean d) {
    display_multicast = d;
    repaint();
  }

  public final void setAutoFit(boolean d){
    auto_fit = d;
    repaint();
  }

  /**
   * Draws the multicast tree breadth-first from multicastRoot. A neighbour counts as a child of
   * the current node when the overlay's next hop from that neighbour toward the root is the
   * current node.
   */
  private void drawMulticastTree(Graphics gc){
    // breadth-first traversal, using an array as the queue

    OverlayNode root = multicastRoot;

    RunNetwork overlay = the_gui.getOverlay();

    Vector pnodes = overlay.getPhyNodes();

    // No tree is drawn when the root is not among the physical nodes.
    if(!pnodes.contains(root))
      return;

    Color edge_color = Color.blue;

    // Queue array: head is the next node to expand and rear the next free slot; the loop ends when
    // they meet.
    OverlayNode [] nodes = new OverlayNode[pnodes.size()];

    int head = 0;
    int rear = 1;

    nodes[0] = root;

    while(head != rear){
      OverlayNode current = nodes[head++];

      Enumeration neighbors = current.getLogicalNeighbor();

      while(neighbors.hasMoreElements()){
	OverlayNode nb = (OverlayNode) neighbors.nextElement();

	OverlayNode parent = overlay.getLogicalNextHop(nb,root);

	// Only neighbours whose next hop toward the root is current are children; the others are
	// neither drawn nor queued.
	if(parent != current) continue;

	nodes[rear++] = nb;

	XYAddress begin = getNodeAddress(current);
	XYAddress end = getNodeAddress(nb);

	Point point1 = scaleToPoint(begin);
	Point point2 = scaleToPoint(end);

        // The child stays queued even when its edge is off-screen, so its own subtree can still be
        // drawn.
        if(outsidePanel(point1) && outsidePanel(point2))
          continue;

	gc.setColor(edge_color);

	int width, height;
	if((point1.x-point2.x)>0)
	  width = point1.x - point2.x;
	else
	  width = point2.x - point1.x;

	if((point1.y-point2.y)>0)
	  height = point1.y - point2.y;
	else
	  height = point2.y - point1.y;


	// Uses the same offset wide-line method as logical edges at a fixed 2 pixels (offsets -1 and
	// 0), but draws the full length between both ends.
	int w = 2;
	if(width > height){
	  for(int i = 0 ; i < w ; i ++){
	    gc.drawLine(point1.x, point1.y - w /2 + i, point2.x,point2.y - w / 2 + i);
	  }
	}else{
	  for(int i = 0 ; i < w ; i ++){
	    gc.drawLine(point1.x - w /2 + i, point1.y, point2.x - w/2 +i, point2.y);
	  }
	}

      }
    }
  }

  //
  //  Mouse handling methods
  //
  public void actionPerformed(ActionEvent ae) {
  }

  Point arrowStart;
  Point arrowEnd;

  // last selected/pressed
  OverlayNode lineStart;
  Point linePrev;

  /**
   * Handles a press according to edit_mode. In geographic mode the overlay is switched to map
   * positions only for the closest-node search and is switched back right after it.
   */
  public synchronized void mousePressed(MouseEvent e) {

    if(view_mode == 1){
      the_gui.getOverlay().setGeographic(map, scale);
    }

    Point point = e.getPoint();

    XYAddress address = scaleToNode(e.getPoint());

    RunNetwork overlay = the_gui.getOverlay();

    // The search radius is 8 pixels converted to model units, so at scale 2 it is 4 units.
    OverlayNode lnode = overlay.findClosest(address,(int)(8.0f/scale));

    // set the logical view after finding the closest node
    if(view_mode == 1){
      the_gui.getOverlay().setLogical();
    }

    // display node detail
    if(edit_mode == EDIT_NODE ||
      edit_mode == EDIT_TREE){
      if(lnode != null){
         RunNode cnode = (RunNode) lnode.getProtocol();
         the_gui.printWarning(cnode.getDetails());
      }

       // Set even when no node is hit, so clicking empty space clears the selection.
       selectedNode = lnode;

       repaint();
    }


    // Tree mode replaces the root only when a node was hit.
    if(edit_mode == EDIT_TREE){
      if(lnode != null){
        multicastRoot = lnode;
        repaint();
      }
    }
    else if(edit_mode == EDIT_MOVE || edit_mode == EDIT_ZOOMWIN ){
      // The press point starts a drag, either for panning or for the zoom rectangle.
      arrowStart = point ;
    } else if(edit_mode == EDIT_CENTER) {
      centralize(address);
      repaint();
      // Center and zoom clicks record into the history at once; the drag modes record on release.
      recordCurrentView();
    } else if(edit_mode == EDIT_ZOOMIN) {
      // The factor multiplies scale first, and centralize then uses the new scale, so the clicked
      // model point ends up at the panel centre.
      scaleBy(the_gui.zoominFactor);
      centralize(address);
      repaint();
      recordCurrentView();
    } else if(edit_mode == EDIT_ZOOMOUT) {
      scaleBy(the_gui.zoomoutFactor);
      centralize(address);
      repaint();
      recordCurrentView();
    } else if(edit_mode == EDIT_REMOVE) {
          if(lnode != null){
                RunNode cnode = (RunNode) lnode.getProtocol();
                if(cnode != null){
                        int portalIndex = cnode.getPortalIndex();

                        // Kills the node by sending a command for its portal index through the
                        // GUI's run-control input. Only when submission reports success is the
                        // node marked dead and the GUI returned to node mode.
                        the_gui.cb_runControl_input.setSelectedItem("set_value " + portalIndex + " KillServer true");

                        if(the_gui.submitRunControlCommand()){
                                cnode.setStatus(RunNode.DEAD);
                                the_gui.setMode(EDIT_NODE);
                        }
                }
        }
      }
  }

  /**
   * Chooses viewX and viewY so the address lands at the panel centre. For width 800, scale 2 and x
   * 500, viewX = (1000 - 400) / 2 = 300, and scaleToPoint gives (500 - 300) * 2 = 400.
   */
  void centralize(XYAddress address) {
    Dimension dim = getSize();

    setView((int) ((address.getX() * scale - dim.getWidth() * 0.5)/scale),
            (int) ((address.getY() * scale - dim.getHeight() * 0.5)/scale));
  }

  public void mouseDragged(MouseEvent e) {
    // Drags without the first mouse button held are ignored.
    if((e.getModifiers() & InputEvent.BUTTON1_MASK) == 0) return;

    Point currentPoint = e.getPoint();
    if(edit_mode == EDIT_MOVE){
      // Moves the view opposite to the mouse by the pixel delta divided by scale; at scale 2 a
      // 10-pixel drag to the right lowers viewX by 5. Resetting arrowStart makes each event apply
      // only the movement since the previous one.
      setView((int) (viewX - (currentPoint.x - arrowStart.x)/scale),
	      (int) (viewY - (currentPoint.y - arrowStart.y)/scale));

      arrowStart = currentPoint;
      repaint();
    }else if (edit_mode == EDIT_ZOOMWIN) {
      arrowEnd = currentPoint;
      repaint();
    }
  }

  /**
   * Sorts the two corners so the rectangle has non-negative width and height, whichever way the
   * user dragged.
   */
  void paint_zoomwin(Graphics g){
    if(arrowStart == null || arrowEnd == null)
      return ;
    int	x1;
    int	y1;
    int	x2;
    int	y2;

    if(arrowStart.x <= arrowEnd.x){
      x1 = arrowStart.x;
      x2 = arrowEnd.x;
    }else{
      x1 = arrowEnd.x;
      x2 = arrowStart.x;
    }

    if(arrowStart.y <= arrowEnd.y){
      y1 = arrowStart.y;
      y2 = arrowEnd.y;
    }else{
      y1 = arrowEnd.y;
      y2 = arrowStart.y;
    }

    g.setColor(Color.blue);
    g.drawRect(x1,y1,x2-x1,y2-y1);
  }

  /**
   * Zooms so the dragged rectangle fills the panel. The side that is shorter relative to the panel
   * is grown around its centre to match the panel's aspect ratio. The top-left corner then becomes
   * the view origin, and scale is divided by the larger ratio.
   */
  void zoomToWin(){
    if(arrowStart == null || arrowEnd == null)
      return ;
    int	x1;
    int	y1;
    int	x2;
    int	y2;

    if(arrowStart.x <= arrowEnd.x){
      x1 = arrowStart.x;
      x2 = arrowEnd.x;
    }else{
      x1 = arrowEnd.x;
      x2 = arrowStart.x;
    }

    if(arrowStart.y <= arrowEnd.y){
      y1 = arrowStart.y;
      y2 = arrowEnd.y;
    }else{
      y1 = arrowEnd.y;
      y2 = arrowStart.y;
    }

    Dimension dim = getSize();

    float xscale = ((float) (x2 - x1))/((float) dim.getWidth());
    float yscale = ((float) (y2 - y1))/((float) dim.getHeight());

    // With an 800×600 panel and a 200×100 drag, xscale is 0.25 and yscale about 0.167. The height
    // grows by a factor of 1.5 to 150, with y1 moving up by 25, and scale then becomes scale /
    // 0.25, four times larger.
    if(xscale>yscale){
      y1 -= (y2-y1)*(xscale/yscale - 1) / 2;
      y2 = (int)(y1 + (y2-y1)*xscale/yscale);
    }
    else{
      x1 -= (x2-x1)*(yscale/xscale - 1)/ 2;
      x2 = (int)(x1 + (x2-x1)*yscale/xscale);
    }

    // Converted with the old scale before setScale, because the rectangle was drawn in the old
    // view's pixels.
    XYAddress address = scaleToNode(new Point(x1,y1));

    setView(address.getX(),address.getY());

    if(xscale>yscale)
      setScale(scale/xscale);
    else
      setScale(scale/yscale);

  }

  /** Handle Mouse Button Being Released.  */

  public void mouseReleased(MouseEvent e){
    // Release ends the zoom rectangle: the zoom is applied, arrowEnd is cleared so paint_zoomwin
    // stops drawing it, and the result is recorded. A pan is recorded once on release rather than
    // on each drag event.
    if(edit_mode == EDIT_ZOOMWIN){
      zoomToWin();
      arrowEnd = null;
      repaint();
      recordCurrentView();
    }
    else if(edit_mode == EDIT_MOVE)
      recordCurrentView();
  }


  public void mouseMoved(MouseEvent e) {}
  public void mouseEntered(MouseEvent e) {}
  public void mouseExited(MouseEvent e) {}
  public void mouseClicked(MouseEvent e) {}

  //
  // Scale and fit
  //

  void reset()  { restore(); }

  /**
   * Saves the view of the mode being left and restores the one saved for the new mode, keeping the
   * overlay ID. view_mode is then set to m explicitly, because the restored view carries its own
   * mode. Nothing happens when m equals the current mode.
   */
  void setViewMode(int m) {
    if(m != view_mode) {
      switch(m) {
      case 0:
        geoView = getCurrentView();
        if(logView != null)
          restoreView(logView,false);
        break;
      case 1:
        logView = getCurrentView();
        if(geoView != null)
          restoreView(geoView,false);
        break;
      }
      view_mode = m;
      recordCurrentView();
    }
  }

  int getEditMode() {return edit_mode;}

  /**
   * Node mode clears the multicast root, and tree mode clears the selected node. Pan and zoom
   * modes turn auto-fit off; with it on, every paint would call bestfit and replace the manual
   * view.
   */
  void setEditMode(int m) {
    edit_mode = m;
    switch(m) {
    case EDIT_NODE:
      multicastRoot = null;
      setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
      break;
    case EDIT_TREE:
      selectedNode = null;
      setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
      break;
    case EDIT_MOVE:
      setAutoFit(false);
      setCursor(new Cursor(Cursor.MOVE_CURSOR));
      break;
    case EDIT_CENTER:
    case EDIT_ZOOMIN:
    case EDIT_ZOOMOUT:
    case EDIT_ZOOMWIN:
      setAutoFit(false);
      setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
      break;

    case EDIT_REMOVE:
      setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
      break;

    default:
      setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
      break;
    }
  }

  //
  // Globe operation: scale, fit, centralize
  //

  public void scaleBy(float f) {
    // Does not repaint; the caller does.
    scale *= f;
    the_gui.printWarning("scale:" + scale);
  }


  /**
   * Returns to scale 1 with the model origin at the panel's top-left corner; does not repaint.
   */
  public void restore() {
    setScale(1);
    viewX = 0;
    viewY = 0;
    the_gui.printWarning("scale:" + scale + "; viewX:" + viewX + "; viewY:" + viewY);
  }

  /**
   * Fits the nodes into the panel. Geographic mode fits the map's effective area instead, taking
   * the smaller of the two ratios so both dimensions fit: an 800×600 panel and a 400×400 area give
   * yscale 1.5 and xscale 2, so scale is 1.5.
   */
  synchronized void bestfit() {
    // calculate the scale and starting viewpoint to
    // make sure the nodes are in the window

    if (view_mode == 1){
      viewX = (int) map.getEffStartPoint().getX();
      viewY = (int) map.getEffStartPoint().getY();

      Dimension dim = getSize();

      float yscale = ((float) dim.getHeight())/ ((float)map.getEffHeight());
      float xscale = ((float)dim.getWidth())/ ((float) map.getEffWidth());

      if(yscale < xscale)
        scale = yscale;
      else
        scale = xscale;

      return;
    }

    Vector pnodes = the_gui.getOverlay().getPhyNodes();

    // With no physical nodes the view is left as it is.
    if (pnodes.size() <= 0) return;

    int minaddressx = Integer.MAX_VALUE;
    int minaddressy = Integer.MAX_VALUE;
    int maxaddressx = Integer.MIN_VALUE;
    int maxaddressy = Integer.MIN_VALUE;

    for(Enumeration e = pnodes.elements(); e.hasMoreElements();){
      OverlayNode pnode = (OverlayNode) e.nextElement();

      // Skips only running nodes that the search filters out; every other node, including nodes
      // that are not running, widens the bounds.
      if(!isValidNode(pnode) && isRunningNode(pnode))
        continue;

      XYAddress address = getNodeAddress(pnode);

      if(address.getX() > maxaddressx) maxaddressx = address.getX();
      if(address.getY() > maxaddressy) maxaddressy = address.getY();
      if(address.getX() < minaddressx) minaddressx = address.getX();
      if(address.getY() < minaddressy) minaddressy = address.getY();
    }

    Dimension dim = getSize();

    double height = dim.getHeight();
    double width = dim.getWidth();

    // A single node is centred at scale 1, since its bounds have zero size.
    if(the_gui.getOverlay().getPhyNodes().size() == 1){
      scale = 1;

      viewX = minaddressx - (int) (width/2);
      viewY = minaddressy - (int) (height/2);

      return;
    }

    // Two passes: the first picks a scale, then the bounds grow by 10 pixels at that scale and the
    // scale is computed again. With an 800×600 panel, x 0..380 and y 0..180, the first scale is
    // min(2, 3) = 2. The bounds then grow by 5 to -5..385 and -5..185, giving min(800/410,
    // 600/210) ≈ 1.95. The +20 also keeps the divisor nonzero when all nodes share a coordinate.
    double xratio = width/(maxaddressx - minaddressx + 20);
    double yratio = height/(maxaddressy - minaddressy + 20);

    if(xratio > yratio) setScale((float)yratio);
    else setScale((float)xratio);

    minaddressx -= (int)(10.0 / scale);
    minaddressy -= (int)(10.0 / scale);

    maxaddressx += (int)(10.0 / scale);
    maxaddressy += (int)(10.0 / scale);

    xratio = width/(maxaddressx - minaddressx + 20);
    yratio = height/(maxaddressy - minaddressy + 20);

    if(xratio > yratio) setScale((float)yratio);
    else setScale((float)xratio);

    // The view origin sits 10 units left of and above the padded minimum; in the example above
    // viewX is -15.
    viewX = minaddressx - 10;
    viewY = minaddressy - 10;
  }

  void setView(int x,int y){
  	this.viewX = x;
  	this.viewY = y;
  }

  /**
   * Converts model coordinates to panel pixels as (x - viewX) * scale, truncated; with viewX 100
   * and scale 2, x 150 maps to pixel 100.
   */
  Point scaleToPoint(XYAddress address){
  
  	return new Point((int)((address.getX() - viewX) * this.scale),(int)((address.getY()-viewY) * scale) ); 
  	
  }
  
  /**
   * Inverse of scaleToPoint, up to truncation: pixel 100 at scale 2 with viewX 100 gives back 150.
   */
  XYAddress scaleToNode(Point point){
      return new XYAddress((int) (point.x / scale + viewX), (int) (point.y / scale + viewY));
  }

}
