package com.evderel.mp3fullbass.myapp;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

public final class NetworkUtils {

  /**
   * True when a network interface other than loopback is up.
   */
  public static boolean isAvailable() {
    try {
      final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
      if (interfaces != null) {
        for (final NetworkInterface networkInterface : Collections.list(interfaces)) {
          if (networkInterface.isUp() && !networkInterface.isLoopback()) {
            return true;
          }
        }
      }
    } catch (final SocketException e) {
      // No interface could be read: no network.
    }
    return false;
  }

}
