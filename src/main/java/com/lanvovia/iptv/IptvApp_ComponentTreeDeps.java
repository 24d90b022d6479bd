/*
 * Declares an empty final class with no fields or methods.
 */
package com.lanvovia.iptv;

public final class IptvApp_ComponentTreeDeps {
}
