package com.welrenor.mobile.dashboard

import java.io.File

// Orders cache files newest first.
internal class WriteCacheComparator<T> : Comparator<T> {
    /**
     * Arguments are swapped for descending order; non-File elements throw ClassCastException.
     */
    override fun compare(a: T, b: T): Int = compareValues((b as File).lastModified(), (a as File).lastModified())
}
