package com.welrenor.shared

/** Log implementation that drops everything. */
public object NullLog : Log {
  /**
   * Both methods discard their input, including any throwable given to warn.
   */
  override fun info(msg: String) {}
  override fun warn(msg: String, e: Throwable?) {}
}
