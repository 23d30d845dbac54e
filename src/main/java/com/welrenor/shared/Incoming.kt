package com.welrenor.shared

/** A message pushed from the server to this device. */
public sealed interface Incoming {
  /** A push of the given [kind], identified by [opId]. */
  public data class Push(
    val opId: String,
    val kind: String,
    val notification: PushNotification?,
    val payloadJson: String,
  ) : Incoming

  /** A configuration desired by the server, at [version]. */
  public data class ConfigDesired(val opId: String, val version: Int, val configJson: String?) : Incoming

  /** An error frame from the server. */
  public data class Error(val message: String?, val refType: String?) : Incoming

  /** The calendar changed server-side. */
  public data object CalendarChanged : Incoming

  /** Unrecognized frame type. */
  public data class Unknown(val type: String?) : Incoming
}
