package com.welrenor.shared

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The device's JSON wire format. Every socket message is one object with a `type`:
 *
 * Device → server:
 * - `{"type":"hello","device_id":7,"app_version":"0.3.16"}` first on every connection;
 * - `{"type":"heartbeat"}`;
 * - `{"type":"ack","op_id":"…","ok":false,"error":"…"}` (`error` only when given);
 * - `{"type":"device_state","at_ms":…,"battery_pct":…,"charging":…,"worn":…,"screen_on":…,
 *   "locked":…,"timezone":"…"}` with only the fields that are known.
 *
 * Server → device:
 * - `{"type":"push","op_id":"…","kind":"notification","notification":{"title":"…","body":"…",
 *   "category":"…","data":{…}},"payload":{…}}` (`notification` and `payload` optional);
 * - `{"type":"config_desired","op_id":"…","version":3,"config":{…}}`;
 * - `{"type":"error","message":"…","ref_type":"…"}`;
 * - `{"type":"calendar_changed"}`.
 *
 * Sample uploads are HTTP bodies `{"samples":[…]}` holding each queued row's JSON object.
 */
object ProtocolJson {
    fun hello(deviceId: Long, appVersion: String): String =
        JSONObject().put("type", "hello").put("device_id", deviceId).put("app_version", appVersion).toString()

    fun heartbeat(): String = JSONObject().put("type", "heartbeat").toString()

    @Throws(JSONException::class)
    fun ack(opId: String, ok: Boolean, error: String?): String =
        JSONObject().put("type", "ack").put("op_id", opId).put("ok", ok).putOpt("error", error).toString()

    @Throws(JSONException::class)
    fun deviceState(
        atMs: Long,
        batteryPct: Int?,
        charging: Boolean?,
        worn: Boolean?,
        screenOn: Boolean?,
        locked: Boolean?,
        timezone: String?,
    ): String = JSONObject()
        .put("type", "device_state")
        .put("at_ms", atMs)
        // putOpt leaves a null value out.
        .putOpt("battery_pct", batteryPct)
        .putOpt("charging", charging)
        .putOpt("worn", worn)
        .putOpt("screen_on", screenOn)
        .putOpt("locked", locked)
        .putOpt("timezone", timezone)
        .toString()

    /** Each body is one queued row's JSON object. */
    @Throws(JSONException::class)
    fun sampleBatch(bodies: List<String>): String =
        JSONObject().put("samples", JSONArray(bodies.map(::JSONObject))).toString()

    /** Throws JSONException when the text is not an object or a known type lacks a required field. */
    @Throws(JSONException::class)
    fun parseIncoming(text: String): Incoming {
        val json = JSONObject(text)
        return when (val type = json.text("type")) {
            "push" -> Incoming.Push(
                opId = json.getString("op_id"),
                kind = json.getString("kind"),
                notification = json.optJSONObject("notification")?.let {
                    PushNotification(it.getString("title"), it.text("body"), it.text("category"), it.text("data"))
                },
                payloadJson = json.optJSONObject("payload")?.toString() ?: "{}",
            )
            "config_desired" -> Incoming.ConfigDesired(
                json.getString("op_id"),
                json.getInt("version"),
                json.optJSONObject("config")?.toString(),
            )
            "error" -> Incoming.Error(json.text("message"), json.text("ref_type"))
            "calendar_changed" -> Incoming.CalendarChanged
            else -> Incoming.Unknown(type)
        }
    }

    /** A field as text (an object as its JSON), or null when it is missing or JSON null. */
    private fun JSONObject.text(key: String): String? = if (isNull(key)) null else get(key).toString()
}
