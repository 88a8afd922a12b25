package gui;

/**
 * A geographic position in degrees.
 */
class GeoAddress {
  float longitude;
  float latitude;

  GeoAddress(float longitude, float latitude) {
    this.longitude = longitude;
    this.latitude = latitude;
  }
}
