package gui;

/**
 * What the display window shows: scale, origin, view mode, auto fit and overlay ID.
 */
class View {
  float scale;
  int viewX;
  int viewY;
  int mode;
  boolean autofit;
  String overlayID;

  View(float scale, int viewX, int viewY, int mode, boolean autofit, String overlayID) {
    this.scale = scale;
    this.viewX = viewX;
    this.viewY = viewY;
    this.mode = mode;
    this.autofit = autofit;
    this.overlayID = overlayID;
  }
}
