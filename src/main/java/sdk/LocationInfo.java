/*
 * Holds a latitude and longitude fixed at construction, plus five optional address fields.
 * setAddress sets all five at once and returns the same instance, so it can be chained after the
 * constructor. Each getter returns the stored value, which is null until it is set.
 */
package sdk;

/**
 * The visitor's location that the host app may pass to ChatSdk.VisitorInfo; it is sent with the
 * chat request.
 */
public class LocationInfo {
  /**
   * The coordinates are boxed, so either one may be null.
   */
  private final Double latitude, longitude;
  private String country, city, state, countryCode, zip;

  public LocationInfo(Double latitude, Double longitude) {
    this.latitude = latitude;
    this.longitude = longitude;
  }

  /**
   * The argument order differs from the field order: state comes before city and countryCode comes
   * last. Each call overwrites all five fields, nulls included.
   */
  public LocationInfo setAddress(String country, String state, String city, String zip, String countryCode) {
    this.country = country;
    this.state = state;
    this.city = city;
    this.zip = zip;
    this.countryCode = countryCode;
    return this;
  }

  public Double getLatitude() {
    return latitude;
  }

  public Double getLongitude() {
    return longitude;
  }

  public String getCountry() {
    return country;
  }

  public String getCity() {
    return city;
  }

  public String getState() {
    return state;
  }

  public String getCountryCode() {
    return countryCode;
  }

  public String getZip() {
    return zip;
  }
}
