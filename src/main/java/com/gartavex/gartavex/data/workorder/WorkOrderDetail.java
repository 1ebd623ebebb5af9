/*
 * Builds the full model of one work order from a response whose "data" object carries dates,
 * locations, people, company, policy, map and addresses. All parsing happens once in the
 * constructor, and the getters return stored values. Two helpers walk from the policy to its
 * program to get a name or a code. Host, client, area, map and policy objects are always created,
 * even from absent JSON, while company, both points and the addresses stay null when their JSON is
 * missing. A missing policy is reported to Crashlytics as a non-fatal exception before an empty
 * policy is built.
 */
package com.gartavex.gartavex.data.workorder;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.gartavex.gartavex.data.User;
import com.gartavex.gartavex.data.address.Address;
import com.gartavex.gartavex.data.geojson.GSPosition;
import com.gartavex.gartavex.data.map.Map;
import com.gartavex.gartavex.utils.DateTimeUtils;
import com.gartavex.gartavex.utils.GregorianDate;
import com.gartavex.gartavex.utils.JSONUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderDetail extends WorkOrderData {
  private String clientDestinationCountryAbbr;

  private String clientFromLocation;

  private String clientFromCountryAbbr;

  private WorkOrderCompany  company;
  private GregorianDate     expectedStartDate;
  private User              host;
  private User              client;
  private int               id;
  private String            clientDestination;
  private boolean           isActive;
  private GSPosition        destinationPoint;
  private GSPosition        originPoint;
  private GregorianDate     startDate;
  private GregorianDate     destinationDate;
  /**
   * Tells whether the response held a host object. The host field itself is never null, so this
   * flag is the only way to tell.
   */
  private boolean           hasHost;
  private String            stage;
  private String            state;
  private String            note;
  /**
   * Set by optDouble, so it is NaN, not 0, when "allocated_hours" is missing; the same holds for
   * hoursUsed.
   */
  private double            allocatedHours;
  private String            channelUID;
  private String            broadcastChannel;
  private WorkOrderArea     area;
  private WorkOrderPolicy   policy;
  /**
   * Null, not an empty array, when the response has no "addresses" array.
   */
  private Address[]         addresses;
  private Map               map;
  private double            hoursUsed;
  private JSONObject        theme;

  /**
   * Precondition: json must contain a "data" object, because data is used on the next line without
   * a null check.
   */
  public WorkOrderDetail(JSONObject json) {
    JSONObject data = json.optJSONObject("data");
    map            = new Map(data.optJSONObject("map"));
    hoursUsed      = data.optDouble("hours_used");
    id             = data.optInt("id");
    clientDestination = JSONUtils.getStringWithNull(data, "client_destination");
    clientFromLocation = JSONUtils.getStringWithNull(data, "client_from_location");
    isActive          = data.optBoolean("active");
    clientDestinationCountryAbbr = JSONUtils.getStringWithNull(data, "destination_country_abr");
    clientFromCountryAbbr = JSONUtils.getStringWithNull(data, "from_location_country_abr");
    expectedStartDate = DateTimeUtils.parseISODate(JSONUtils.getStringWithNull(data, "expected_start_date"));
    startDate         = DateTimeUtils.parseISODate(JSONUtils.getStringWithNull(data, "start_date"));
    destinationDate   = DateTimeUtils.parseISODate(JSONUtils.getStringWithNull(data, "destination_date"));

    // A missing host or client yields an empty User rather than null, so getHost and getClient
    // never return null.
    JSONObject host = data.optJSONObject("host");
    if (host != null) {
      this.host = new User(host);
    } else {
      this.host = new User();
    }

    JSONObject client = data.optJSONObject("client");
    if (client != null) {
      this.client = new User(client);
    } else {
      this.client = new User();
    }

    area              = new WorkOrderArea(data.optJSONObject("area"));
    // host here is the local JSONObject declared above, which shadows the field. The flag
    // therefore records whether the response had a host, since this.host is always set by this
    // point.
    hasHost = host != null;
    stage = JSONUtils.getStringWithNull(data, "stage");
    state = JSONUtils.getStringWithNull(data, "state");
    note = JSONUtils.getStringWithNull(data, "note");
    allocatedHours = data.optDouble("allocated_hours");
    channelUID = JSONUtils.getStringWithNull(data, "channel_uid");
    broadcastChannel = JSONUtils.getStringWithNull(data, "broadcast_channel");

    // Unlike host and client, company stays null when "client_company" is absent.
    JSONObject company = data.optJSONObject("client_company");
    if (company != null) {
      this.company = new WorkOrderCompany(company);
    }

    JSONObject policyJSON = data.optJSONObject("policy");
    // id was assigned earlier, so the custom key carries this work order's id. recordException
    // logs a non-fatal report without throwing, so construction goes on.
    if (policyJSON == null) {
      FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
      crashlytics.log("WorkOrderDetail: policyData is null");
      crashlytics.setCustomKey("workOrderID", id);
      crashlytics.recordException(new RuntimeException("WorkOrderDetail: policyData is null"));
    }

    // Built even from a null object, which gives id 0, an empty name, a null program and no
    // features. getPolicy therefore never returns null for this class.
    this.policy = new WorkOrderPolicy(policyJSON);

    JSONObject destinationPointJSON = data.optJSONObject("destination_center");
    // The point is built from the "coordinates" array of a GeoJSON-style object, and it stays null
    // when that object is absent; originPoint below follows the same rule.
    if (destinationPointJSON != null) {
      JSONArray coordinates = destinationPointJSON.optJSONArray("coordinates");
      destinationPoint = new GSPosition(coordinates);
    }

    JSONObject fromLocationPointJSON = data.optJSONObject("from_location_center");
    if (fromLocationPointJSON != null) {
      JSONArray coordinates = fromLocationPointJSON.optJSONArray("coordinates");
      originPoint = new GSPosition(coordinates);
    }

    JSONArray addresses = data.optJSONArray("addresses");
    // Elements that are not JSON objects are passed to Address as null.
    if (addresses != null) {
      this.addresses = new Address[addresses.length()];
      for (int i = 0; i < addresses.length(); i++) {
        this.addresses[i] = new Address(addresses.optJSONObject(i));
      }
    }

    theme = data.optJSONObject("theme");
  }

  public int getId() {
    return id;
  }

  public String getClientDestination() {
    return clientDestination;
  }

  public String getClientFromLocation() {
    return clientFromLocation;
  }

  public String getClientDestinationCountryAbbr() {
    return clientDestinationCountryAbbr;
  }

  public String getClientFromCountryAbbr() {
    return clientFromCountryAbbr;
  }

  public boolean isActive() {
    return isActive;
  }

  public GSPosition getDestinationPoint() {
    return destinationPoint;
  }

  public GSPosition getOriginPoint() {
    return originPoint;
  }

  public GregorianDate getExpectedStartDate() {
    return expectedStartDate;
  }

  public GregorianDate getStartDate() {
    return startDate;
  }

  public GregorianDate getDestinationDate() {
    return destinationDate;
  }

  public User getClient() {
    return client;
  }

  public User getHost() {
    return host;
  }

  public boolean hasHost() {
    return hasHost;
  }

  public WorkOrderCompany getCompany() {
    return company;
  }

  public String getStage() {
    return stage;
  }

  public String getState() {
    return state;
  }

  public String getNote() {
    return note;
  }

  public double getAllocatedHours() {
    return allocatedHours;
  }

  public String getChannelUID() {
    return channelUID;
  }

  public Map getMap() {
    return map;
  }

  public double getHoursUsed() {
    return hoursUsed;
  }

  public String getBroadcastChannel() {
    return broadcastChannel;
  }

  public WorkOrderArea getArea() {
    return area;
  }

  public WorkOrderPolicy getPolicy() {
    return policy;
  }

  public JSONObject getTheme() {
    return theme;
  }

  /**
   * Returns the program name, or "" when the policy, its program or the name is missing, so
   * callers never get null.
   */
  public String getWorkOrderPolicyName() {
    if (policy != null) {
      WorkOrderProgram p = policy.getProgram();
      if (p != null) {
        String name = p.getName();
        if (name != null) return name;
      }
    }
    return "";
  }

  /**
   * Takes the same path as getWorkOrderPolicyName and returns the program code, or "" when any
   * link is missing.
   */
  public String getWorkOrderPolicyCode() {
    if (policy != null) {
      WorkOrderProgram p = policy.getProgram();
      if (p != null) {
        String code = p.getCode();
        if (code != null) return code;
      }
    }
    return "";
  }

  public Address[] getAddresses() {
    return addresses;
  }

  /**
   * Matches the state case-insensitively. A null state returns false because equalsIgnoreCase is
   * called on the literal.
   */
  public boolean requiresOnboarding() {
    return "New".equalsIgnoreCase(state);
  }
}
