package io.torrara.kiosk.media.storage

import java.io.InputStream
import java.io.InterruptedIOException

/**
 * Wraps a transfer's source stream: counts bytes for progress and checks the
 * job's cancel flag on every read, throwing [InterruptedIOException] once the
 * job is cancelled.
 */
class CountingInputStream(
    private val wrapped: InputStream,
    private val job: TransferEngine.Job,
) : InputStream() {
    override fun read(): Int {
        checkCancelled(); val b = wrapped.read(); if (b >= 0) job.bytesDone += 1; return b
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        // Only positive counts are added, since -1 marks end of stream and 0 means nothing was
        // read.
        checkCancelled(); val n = wrapped.read(b, off, len); if (n > 0) job.bytesDone += n; return n
    }

    /**
     * Runs before each read, so a cancelled job stops before taking more bytes from the source.
     */
    private fun checkCancelled() {
        if (job.cancelled.get()) throw InterruptedIOException("Cancelled")
    }

    override fun available(): Int = wrapped.available()
    override fun close() = wrapped.close()
}
