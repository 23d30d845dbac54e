package com.welrenor.mobile.calendar

import org.json.JSONArray
import org.json.JSONObject

private fun JSONArray.objects(): List<JSONObject> = List(length()) { i -> getJSONObject(i) }
/**
 * Deep JSON equality that ignores key order; leaves use equals, so Int 1 and Long 1 differ.
 */
private fun same(a: Any?, b: Any?): Boolean = if (a is JSONObject && b is JSONObject) a.keys().asSequence().toSet() == b.keys().asSequence().toSet() && a.keys().asSequence().all { same(a.opt(it), b.opt(it)) } else if (a is JSONArray && b is JSONArray) a.length() == b.length() && (0 until a.length()).all { same(a.opt(it), b.opt(it)) } else a == b
