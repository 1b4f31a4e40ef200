/*
 * Produces a device identifier string by trying three sources in turn: the hardware serial, then
 * the secure-settings Android ID, then a UUID built from build properties. A source is used only
 * if it passes a set of rejection checks; otherwise the next one is tried. The method is
 * synchronized on the class.
 */
package com.brisato.lib.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

public class DeviceIdUtil
{
  public static String getDeviceId(Context context)
  {
    return readDeviceId(context);
  }

  /**
   * Returns the first candidate that passes its checks. If reading the secure setting throws, the
   * exception is printed and the rejected serial value that deviceId still holds is returned.
   */
  private static synchronized String readDeviceId(Context context) {
    String deviceId = null;

    deviceId = Build.SERIAL;

    // The serial is accepted only when it is non-null, non-empty, not the literal "unknown" or
    // "null", longer than seven characters and not starting with "12345678". For example, a
    // six-character serial falls through to the next source.
    if (!((deviceId == null) || (TextUtils.isEmpty(deviceId)) || (TextUtils.equals("unknown", deviceId)) || (TextUtils.equals("null", deviceId)) || (deviceId.length() <= 7) || (deviceId.startsWith("12345678")))) {
      return deviceId;
    }
    try {
      deviceId = Settings.Secure.getString(context.getContentResolver(), "android_id");
      // The Android ID needs at least five characters, must not equal the one fixed value, and
      // must not start with "12345678".
      if ((deviceId != null) && (!"9774d56d682e549c".equals(deviceId)) && (deviceId.length() >= 5) && (!deviceId.startsWith("12345678"))) {
        return deviceId;
      }
      deviceId = buildFallbackId();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return deviceId;
  }

  // builds a pseudo id from the lengths of build properties and the serial
  private static String buildFallbackId()
  {
    StringBuilder builder = new StringBuilder();
    // The first half of the UUID hashes "35" followed by seven digits, each being a property's
    // length mod 10; a 12-character MODEL contributes the digit 2.
    builder.append("35").append(Build.BOARD.length() % 10).append(Build.BRAND.length() % 10).append(Build.CPU_ABI.length() % 10).append(Build.DEVICE.length() % 10).append(Build.MANUFACTURER.length() % 10).append(Build.MODEL.length() % 10).append(Build.PRODUCT.length() % 10);

    String str = builder.toString();
    try
    {
      // SERIAL is read by reflection here. If that fails, the literal "serial" supplies the second
      // hash, so a UUID string is still returned.
      String serial = Build.class.getField("SERIAL").get(null).toString();
      UUID uuid = new UUID(str.hashCode(), serial.hashCode());
      return uuid.toString();
    }
    catch (Exception e) {
      return new UUID(str.hashCode(), "serial".hashCode()).toString();
    }
  }
}
