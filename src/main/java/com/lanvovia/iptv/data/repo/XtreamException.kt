/*
 * Plain Exception that passes its message and optional cause to Exception.
 */
package com.lanvovia.iptv.data.repo

class XtreamException(msg: String, cause: Throwable? = null) : Exception(msg, cause)
