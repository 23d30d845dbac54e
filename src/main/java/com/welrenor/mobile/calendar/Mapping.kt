/*
 * One CalendarIndex entry: the optional system row id, the last server revision and the last
 * observed provider body.
 */
package com.welrenor.mobile.calendar

import org.json.JSONObject

internal data class Mapping(val row: Long?, val revision: Long, val observed: JSONObject?)
