/*
 * A calendar provider row as read by SystemCalendars.calendars; name holds the display name and
 * internalName holds NAME.
 */
package com.welrenor.mobile.calendar

data class NativeCalendar(val id: Long, val key: String, val name: String, val zone: String, val writable: Boolean, val account: String, val type: String, val remote: String, val internalName: String, val visible: Boolean, val syncing: Boolean)
