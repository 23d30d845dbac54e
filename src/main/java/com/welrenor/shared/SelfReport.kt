/*
 * Holds the questionnaire version as a string, not a number.
 */
package com.welrenor.shared

const val QUESTIONNAIRE_VERSION = "2"
