package io.torrara.kiosk.media.storage

/** A storage operation that failed, with a message a person can act on. */
class StorageException(message: String, cause: Throwable? = null) : Exception(message, cause)

/** Thrown by the write defaults of [StorageProvider] that a provider does not override. */
fun unsupported(what: String): Nothing = throw StorageException("This storage does not support $what")
