package com.talnora.android.followme.DataTypes;

/** A beacon or geofenced alert: data is the beacon or geofence that raised it. */
public class IBeaconAlert extends Alert {
  public String exhibitorId;
  public AlertData data = new AlertData();

  public static class AlertData {
    public String serverId;
  }
}
