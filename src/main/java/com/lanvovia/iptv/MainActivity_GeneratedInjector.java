/*
 * Single-method interface, implemented by ActivityC, that fills a MainActivity instance's fields.
 */
package com.lanvovia.iptv;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
