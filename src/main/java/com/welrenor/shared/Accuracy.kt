/*
 * Integer levels for location accuracy, from no contact (-1) to high (3).
 */
package com.welrenor.shared

// 定位精度档位
object Accuracy {
    const val NO_CONTACT = -1; const val UNRELIABLE = 0  // 无有效定位 / 读数不可信
    const val LOW = 1; const val MEDIUM = 2; const val HIGH = 3
}
