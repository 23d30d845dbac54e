package com.welrenor.shared

/**
 * Queue abstraction: bodies are appended per [QueueChannel] and read back
 * oldest first.
 */
public interface Outbox {
  /** Whether this outbox accepts [config]. Default: accept everything. */
  public fun acceptsConfig(config: ServerConfig): Boolean = true

  /** Append a fully-formed envelope body to a queue. */
  public fun enqueue(channel: QueueChannel, body: String, createdAtMs: Long)

  /** Append several bodies to a queue. */
  public fun enqueueMany(channel: QueueChannel, bodies: List<String>, createdAtMs: Long)

  /** Peek up to [limit] oldest items in a channel without removing them. */
  public fun peek(channel: QueueChannel, limit: Int): List<QueuedItem>

  /** Delete specific items by id. */
  public fun delete(ids: Collection<Long>)

  /** Count queued items (one channel, or all if null). */
  public fun count(channel: QueueChannel? = null): Int

  /**
   * Drop items older than [olderThanMs] (by createdAtMs). Returns rows dropped.
   */
  public fun prune(olderThanMs: Long): Int

  /** Small device-local key/value state. */
  public fun getState(key: String): String?
  public fun setState(key: String, value: String?)
}
