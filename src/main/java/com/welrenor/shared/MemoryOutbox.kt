/*
 * Keeps queued bodies from all channels in one list, each tagged with an id from a growing
 * counter, alongside a separate key/value map. Every override and bodies lock this instance, so
 * calls never interleave. Nothing survives the process.
 */
package com.welrenor.shared

/**
 * Thread-safe in-memory [Outbox]. Not durable.
 */
public class MemoryOutbox : Outbox {

  private data class Row(val id: Long, val channel: QueueChannel, val body: String, val createdAtMs: Long)

  private val rows = ArrayList<Row>()
  private val state = HashMap<String, String>()
  /**
   * Starts at 1 and only increments, so ids are unique and follow enqueue order.
   */
  private var nextId = 1L

  @Synchronized
  override fun enqueue(channel: QueueChannel, body: String, createdAtMs: Long) {
    rows.add(Row(nextId++, channel, body, createdAtMs))
  }

  @Synchronized
  override fun enqueueMany(channel: QueueChannel, bodies: List<String>, createdAtMs: Long) {
    // The lock is reentrant: each nested enqueue reacquires the monitor already held, so the batch
    // lands contiguously.
    for (b in bodies) enqueue(channel, b, createdAtMs)
  }

  /**
   * Rows are appended in order, so the first matches are the oldest; a limit of 0 gives an empty
   * list.
   */
  @Synchronized
  override fun peek(channel: QueueChannel, limit: Int): List<QueuedItem> =
    rows.asSequence()
      .filter { it.channel == channel }
      .take(limit)
      .map { QueuedItem(it.id, it.body) }
      .toList()

  @Synchronized
  override fun delete(ids: Collection<Long>) {
    val toDrop = ids.toHashSet()
    rows.removeAll { it.id in toDrop }
  }

  @Synchronized
  override fun count(channel: QueueChannel?): Int =
    if (channel == null) rows.size else rows.count { it.channel == channel }

  @Synchronized
  override fun prune(olderThanMs: Long): Int {
    val before = rows.size
    rows.removeAll { it.createdAtMs < olderThanMs }
    return before - rows.size
  }

  @Synchronized
  override fun getState(key: String): String? = state[key]

  @Synchronized
  override fun setState(key: String, value: String?) {
    // A null value removes the key, so getState returns null again.
    if (value == null) state.remove(key) else state[key] = value
  }

  /** Raw bodies for a channel, in enqueue order. */
  @Synchronized
  public fun bodies(channel: QueueChannel): List<String> =
    rows.filter { it.channel == channel }.map { it.body }
}
