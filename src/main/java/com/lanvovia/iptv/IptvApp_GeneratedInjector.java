/*
 * Single-method interface, implemented by SingletonC, that injects an IptvApp instance's
 * dependencies.
 */
package com.lanvovia.iptv;

public interface IptvApp_GeneratedInjector {
  void injectIptvApp(IptvApp iptvApp);
}
