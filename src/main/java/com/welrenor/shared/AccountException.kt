/*
 * IOException that carries the HTTP status and error code of a failed account call.
 */
package com.welrenor.shared

import java.io.IOException

class AccountException(val status: Int, val error: String, message: String) : IOException(message)
