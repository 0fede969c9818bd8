/*
 * Holds the settings of one search: the query text and its prefix mode, an optional geographic
 * filter (a circle, a bounding box or both), a hit limit, pagination, and tag filters. Each setter
 * returns this, so calls can be chained. Getters return the fields as stored, and the two tag
 * lists are handed out by reference. toString builds a compact text form that includes only the
 * parts that have been set.
 */
package com.algolia.search;

import java.util.ArrayList;
import java.util.List;

public class SearchQuery {
  /**
   * BOTH is reached only when one setGeolocQuery overload is called after the other, so circle and
   * box are both active.
   */
  public enum GeolocQueryType {
    INSIDE_BOUNDING_BOX, AROUND_LOC, NO_GEOLOC, BOTH
  };

  public enum StringQueryType {
    PREFIX_ON_ALL_WORDS, PREFIX_ON_LAST_WORD, NO_PREFIX
  };

  /**
   * Defaults: prefix matching on all words, no geographic filter, 20 hits, and page 0 with 0 hits
   * per page, which toString treats as no pagination.
   */
  public SearchQuery(String query) {
    this.query = query;
    this.stringQueryType = StringQueryType.PREFIX_ON_ALL_WORDS;
    this.geolocQueryType = GeolocQueryType.NO_GEOLOC;
    this.maxHitsToRetrieve = 20;
    this.pageToRetrieve = 0;
    this.nbHitsPerPage = 0;
  }
  
  /**
   * Each call adds one group of tags, and a null group list is created on first use. The caller's
   * list is stored, not copied, so later edits to it change the query. Example: adding [a,b] and
   * then [c] renders as (a,b),(c).
   */
  public SearchQuery addORTagsFilter(List<String> tags) {
    if (this.ortags == null)  this.ortags = new ArrayList<List<String>>();
    this.ortags.add(tags);
    return this;
  }
  
  /**
   * The single-tag list stays null until the first call; getTags returns that null before then.
   */
  public SearchQuery addTagFilter(String tag) {
    if (this.tags == null)  this.tags = new ArrayList<String>();
    this.tags.add(tag);
    return this;
  }

  public float getAroundLatitude() {
    return this.centerLatitude;
  }

  public float getAroundLongitude() {
    return this.centerLongitude;
  }

  public int getAroundRadius() {
    return this.centerRadius;
  }

  public GeolocQueryType getGeolocQueryType() {
    return this.geolocQueryType;
  }

  public int getMaxHitsToRetrieve() {
    return this.maxHitsToRetrieve;
  }
  
  public int getNbHitsPerPage() {
    return this.nbHitsPerPage;
  }

  public List<List<String>> getORTags() {
    return this.ortags;
  }

  public float getP1Latitude() {
    return this.p1Latitude;
  }

  public float getP1Longitude() {
    return this.p1Longitude;
  }

  public float getP2Latitude() {
    return this.p2Latitude;
  }

  public float getP2Longitude() {
    return this.p2Longitude;
  }

  public int getPageToRetrieve() {
    return this.pageToRetrieve;
  }

  public String getQueryString() {
    return this.query;
  }

  public StringQueryType getQueryStringType() {
    return this.stringQueryType;
  }

  public List<String> getTags() {
    return this.tags;
  }

  /**
   * Only the list filled by addTagFilter is dropped. OR groups and the geographic and paging
   * settings keep their values.
   */
  public SearchQuery resetFilters() {
    this.tags = null;
    return this;
  }

  /**
   * Sets the circle while keeping a box set earlier. From INSIDE_BOUNDING_BOX or BOTH the type
   * becomes BOTH; from any other type it becomes AROUND_LOC. Calling it again replaces the centre
   * and radius.
   */
  public SearchQuery setGeolocQuery(float centerLatitude, float centerLongitude, int radiusInMeters) {
    if (this.geolocQueryType == GeolocQueryType.BOTH || this.geolocQueryType == GeolocQueryType.INSIDE_BOUNDING_BOX)
      this.geolocQueryType = GeolocQueryType.BOTH;
    else
      this.geolocQueryType = GeolocQueryType.AROUND_LOC;
    this.centerLatitude = centerLatitude;
    this.centerLongitude = centerLongitude;
    this.centerRadius = radiusInMeters;
    return this;
  }
  
  /**
   * Mirror of the circle overload: a circle already set (AROUND_LOC or BOTH) gives BOTH, otherwise
   * INSIDE_BOUNDING_BOX. The two corners overwrite any earlier box.
   */
  public SearchQuery setGeolocQuery(float p1Latitude, float p1Longitude, float p2Latitude, float p2Longitude) {
    if (this.geolocQueryType == GeolocQueryType.BOTH || this.geolocQueryType == GeolocQueryType.AROUND_LOC)
      this.geolocQueryType = GeolocQueryType.BOTH;
    else
      this.geolocQueryType = GeolocQueryType.INSIDE_BOUNDING_BOX;
    this.p1Latitude = p1Latitude;
    this.p1Longitude = p1Longitude;
    this.p2Latitude = p2Latitude;
    this.p2Longitude = p2Longitude;
    return this;
  }

  public SearchQuery setMaxHitsToRetrieve(int nb) {
    this.maxHitsToRetrieve = nb;
    return this;
  }

  public SearchQuery setPagination(int page, int nbPerPage) {
    this.pageToRetrieve = page;
    this.nbHitsPerPage = nbPerPage;
    return this;
  }

  /**
   * Resets the prefix mode to PREFIX_ON_ALL_WORDS, discarding a mode chosen through the
   * two-argument overload.
   */
  public SearchQuery setQueryString(String query) {
    this.query = query;
    this.stringQueryType = StringQueryType.PREFIX_ON_ALL_WORDS;
    return this;
  }

  public SearchQuery setQueryString(String query, StringQueryType type) {
    this.query = query;
    this.stringQueryType = type;
    return this;
  }
  
  /**
   * Example: new SearchQuery("shoes") renders as Query(shoes)(PrefixAllWords)nbHits(20). A null
   * query gives empty parentheses.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("Query(");
    if(this.query != null) {
      sb.append(this.query);
    }
    sb.append(")");
    switch(this.stringQueryType)
    {
      case PREFIX_ON_ALL_WORDS:
        sb.append("(PrefixAllWords)");
        break;
      case PREFIX_ON_LAST_WORD:
        sb.append("(PrefixLastWord)");
        break;
      case NO_PREFIX:
        sb.append("(NoPrefix)");
        break;
    }

    if (this.geolocQueryType == GeolocQueryType.INSIDE_BOUNDING_BOX
        || this.geolocQueryType == GeolocQueryType.BOTH)
      sb.append("+BBox(").append(p1Latitude).append(",").append(p1Longitude)
          .append(")(").append(p2Latitude).append(",").append(p2Longitude).append(")");
    if (this.geolocQueryType == GeolocQueryType.AROUND_LOC
        || this.geolocQueryType == GeolocQueryType.BOTH)
      sb.append("+Around(").append(this.centerLatitude).append(",")
          .append(this.centerLongitude).append(")Dist(")
          .append(this.centerRadius).append(")");
    // A hit limit of 0 is left out of the text.
    if(this.maxHitsToRetrieve != 0) {
      sb.append("nbHits(").append(this.maxHitsToRetrieve).append(")");
    }
    // Page and page size are printed together whenever either one is nonzero, so page 2 with size
    // 0 still shows hitsPerPage(0)Page(2).
    if(this.nbHitsPerPage != 0 || this.pageToRetrieve != 0) {
      sb.append("hitsPerPage(").append(this.nbHitsPerPage).append(")");
      sb.append("Page(").append(this.pageToRetrieve).append(")");
    }
    if(ortags != null)
      for(int i = 0; i < ortags.size(); i++) {
        if(i != 0) sb.append(",");
        sb.append("(");
        List<String> orlist = ortags.get(i);
        for(int j = 0; j < orlist.size(); j++) {
          if(j != 0) sb.append(",");
          sb.append(orlist.get(j));
        }
        sb.append(")");
      }
    // Single tags are appended directly after the OR groups, with commas only between the tags
    // themselves.
    if(tags != null)
      for(int i = 0; i < tags.size(); i++) {
        if(i != 0) sb.append(",");
        sb.append(tags.get(i));
      }
    
    return sb.toString();
  }
  
  /**
   * Circle and box coordinates are read only when geolocQueryType includes them; otherwise they
   * keep their zero or earlier values.
   */
  private float centerLatitude;
  private float centerLongitude;
  private int centerRadius;
  private GeolocQueryType geolocQueryType;
  private int maxHitsToRetrieve;
  private int nbHitsPerPage;
  private List<List<String>> ortags;
  private float p1Latitude;
  private float p1Longitude;
  private float p2Latitude;
  private float p2Longitude;
  private int pageToRetrieve;
  private String query;
  private StringQueryType stringQueryType;
  private List<String> tags;
}
