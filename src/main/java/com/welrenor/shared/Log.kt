/*
 * Two-level logging contract; warn can carry an exception with its message.
 */
package com.welrenor.shared

/**
 * Minimal, platform-neutral logging.
 */
public interface Log {
  public fun info(msg: String)
  public fun warn(msg: String, e: Throwable? = null)
}
