/*
 * A conference alert that remembers which exhibitor sent it.
 */
package com.talnora.android.followme.DataTypes;

public class UserAlert extends Alert {
  public String fromExhibitorId;
}
