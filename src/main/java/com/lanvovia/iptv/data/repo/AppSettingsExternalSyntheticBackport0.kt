/*
 * Declares an empty class that has no fields, methods or behavior.
 */
package com.lanvovia.iptv.data.repo

class `AppSettings$$ExternalSyntheticBackport0`
