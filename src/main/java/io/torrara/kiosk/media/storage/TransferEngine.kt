/*
 * Runs copy and move jobs between storage connectors on a two-thread background pool and keeps
 * each job's progress in a shared map that callers poll through job, all and snapshot. start
 * registers a job, trims old history and hands run to the pool. run either moves same-connector
 * sources in place, or scans every source into a flat plan, checks local free space and transfers
 * the planned items in order, each folder before its contents. cancel only sets a flag that the
 * loops check between steps. finish stamps finishedAt, which is what clearFinished and trim treat
 * as finished.
 */
package io.torrara.kiosk.media.storage

import android.content.Context
import android.util.Log
import io.torrara.kiosk.StorageConnector
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Copies and moves files between any mix of sources and libraries.
 *
 * Jobs live in a bounded, in-memory registry and are executed on a small pool
 * of low-priority background threads.
 */
object TransferEngine {
  private const val TAG = "TransferEngine"

  // Number of finished jobs kept in the registry.
  private const val MAX_HISTORY = 50

  // Limits on folder depth and on the number of planned entries while scanning.
  private const val MAX_DEPTH = 16
  /**
   * Both limits are checked on entry to each scan call, so depth runs 0 to 16 below a source root.
   * A plan can reach 5001 entries, folders and files counted alike, before the next call throws.
   */
  private const val MAX_ENTRIES = 5000

  /**
   * At most two jobs run at once; later jobs wait in the executor queue and stay QUEUED until a
   * worker reaches them.
   */
  private const val WORKERS = 2

  /** One end of a transfer: a connector and a path inside it. */
  data class Endpoint(val connector: StorageConnector, val path: String)

  /**
   * The last four states are set only through finish. PARTIAL means at least one item result is
   * "failed".
   */
  enum class State { QUEUED, SCANNING, RUNNING, DONE, PARTIAL, FAILED, CANCELLED }

  /** Outcome for one item of a job. */
  data class ItemResult(
    val path: String,
    val state: String,
    val message: String = "",
    val targetUri: String = "",
  )

  /** Live progress and results for one job. */
  class Job(
    val id: String,
    val op: String,
    val label: String,
  ) {
    /**
     * These fields are written only by the worker running the job and read by pollers. Each read
     * is fresh, but a snapshot reads them one at a time and can mix moments.
     */
    @Volatile var state: State = State.QUEUED

    /**
     * Counts files only in a scanned job; in an in-place move it is the number of sources, and a
     * folder counts as one.
     */
    @Volatile var filesTotal: Int = 0

    @Volatile var filesDone: Int = 0

    /**
     * Sum of stat sizes; a file whose stat failed adds 0.
     */
    @Volatile var bytesTotal: Long = 0L

    @Volatile var bytesDone: Long = 0L

    @Volatile var currentPath: String = ""

    @Volatile var error: String = ""
    val startedAt: Long = System.currentTimeMillis()

    /**
     * Stays 0 until finish runs; any value above 0 marks the job as finished.
     */
    @Volatile var finishedAt: Long = 0L
    val results: MutableList<ItemResult> = Collections.synchronizedList(mutableListOf())
    /**
     * Checked only between sources and between items, so an item already in progress runs to its
     * end.
     */
    val cancelled = AtomicBoolean(false)

    /**
     * state is lowercased, so PARTIAL is reported as "partial".
     */
    fun snapshot(): Map<String, Any?> =
      mapOf(
        "id" to id,
        "op" to op,
        "label" to label,
        "state" to state.name.lowercase(),
        "filesTotal" to filesTotal,
        "filesDone" to filesDone,
        "bytesTotal" to bytesTotal,
        "bytesDone" to bytesDone,
        "currentPath" to currentPath,
        "error" to error,
        "startedAt" to startedAt,
        "finishedAt" to finishedAt,
        // A synchronized list must be held while it is walked.
        "results" to synchronized(results) {
          results.map {
            mapOf("path" to it.path, "state" to it.state, "message" to it.message, "targetUri" to it.targetUri)
          }
        },
      )
  }

  /**
   * Entries leave only through clearFinished and trim, and both skip unfinished jobs.
   */
  private val jobs = ConcurrentHashMap<String, Job>()
  private val started = AtomicLong()

  // Low-priority daemon threads that run the jobs.
  private val workers: ExecutorService =
    Executors.newFixedThreadPool(WORKERS) { runnable ->
      Thread(runnable, "storage-transfer").apply {
        isDaemon = true
        // One below normal, which is 4, so transfers yield to foreground work.
        priority = Thread.NORM_PRIORITY - 1
      }
    }

  fun job(id: String): Job? = jobs[id]

  /**
   * Newest first by start time.
   */
  fun all(): List<Job> = jobs.values.sortedByDescending { it.startedAt }

  /**
   * Returns true for any known id, even a finished job, where the flag no longer has any effect.
   */
  fun cancel(id: String): Boolean {
    val job = jobs[id] ?: return false
    job.cancelled.set(true)
    return true
  }

  /** Removes finished jobs and returns how many were cleared. */
  fun clearFinished(): Int {
    // Callers still holding a removed Job can keep reading it.
    val finished = jobs.values.filter { it.finishedAt > 0L }
    finished.forEach { jobs.remove(it.id) }
    return finished.size
  }

  /**
   * Returns at once with a QUEUED job. op "move" deletes sources after success, and any other op
   * copies. overwrite "skip" and "replace" are honoured, and any other value renames.
   */
  fun start(
    context: Context,
    op: String,
    sources: List<Endpoint>,
    target: Endpoint,
    overwrite: String = "rename",
  ): Job {
    // The id pairs the start time with a count of jobs started, so no two jobs share one.
    val id = "job-${System.currentTimeMillis()}-${started.incrementAndGet()}"
    val label =
      when (sources.size) {
        // "/Music/a.mp3" gives "a.mp3". A path ending in "/" gives a blank segment, so the
        // connector name is used. An empty list gives "0 items", and that job finishes DONE with
        // nothing done.
        1 -> sources[0].path.substringAfterLast('/').ifBlank { sources[0].connector.name }
        else -> "${sources.size} items"
      }
    val job = Job(id, op, label)
    jobs[id] = job
    // Runs before the new job starts; the new job is unfinished, so it is never trimmed.
    trim()
    workers.execute { run(context, job, sources, target, overwrite) }
    return job
  }

  /** Drops the oldest finished jobs beyond the history cap. */
  private fun trim() {
    val finished =
      jobs.values.filter { it.finishedAt > 0L }.sortedBy { it.finishedAt }
    // With 53 finished jobs, excess is 3 and the three with the earliest finishedAt are removed.
    val excess = finished.size - MAX_HISTORY
    if (excess > 0) {
      finished.take(excess).forEach { jobs.remove(it.id) }
    }
  }

  private fun run(
    context: Context,
    job: Job,
    sources: List<Endpoint>,
    target: Endpoint,
    overwrite: String,
  ) {
    // The catch turns scan limits, space errors and other uncaught failures into a FAILED job with
    // the message as error.
    try {
      // The in-place path skips scanning and the free-space check.
      if (canRelocateInPlace(job, sources, target)) {
        relocateInPlace(context, job, sources, target)
        return
      }
      job.state = State.SCANNING
      val items = mutableListOf<PlannedItem>()
      for (source in sources) {
        // Each source starts with an empty relative folder, so its own name becomes the top folder
        // under the target.
        scan(context, source, target, items, depth = 0, relativeFolder = "")
        // Cancellation is seen only after a whole source has been scanned.
        if (job.cancelled.get()) {
          finish(job, State.CANCELLED)
          return
        }
      }
      job.filesTotal = items.count { !it.isDirectory }
      job.bytesTotal = items.sumOf { it.sizeBytes }

      // Local targets must leave at least 64 MB free.
      if (target.connector.type == "local") {
        val free = context.filesDir.freeSpace
        // Free space is read from the app's files directory, not from the target path. With 1.05
        // GB free the limit is about 1011 MB, so a 1 GB job fails.
        if (job.bytesTotal > free - 64L * 1024L * 1024L) {
          job.error =
            "Not enough room — ${bytes(job.bytesTotal)} needed, ${bytes(free)} free"
          finish(job, State.FAILED)
          return
        }
      }

      job.state = State.RUNNING
      for (item in items) {
        if (job.cancelled.get()) {
          finish(job, State.CANCELLED)
          return
        }
        job.currentPath = item.sourcePath
        // One failed item is recorded and the loop goes on; children of a failed folder will
        // usually fail too.
        val failure = runCatching { transfer(context, job, item, overwrite) }.exceptionOrNull()
        if (failure != null) {
          Log.w(TAG, "Transfer of ${item.sourcePath} failed", failure)
          job.results += ItemResult(item.sourcePath, "failed", failure.message ?: "Failed")
        }
        // Folders are excluded so filesDone can meet filesTotal. Failed and skipped files still
        // count as done.
        if (!item.isDirectory) job.filesDone++
      }

      // A cancel that lands after the last item still keeps the sources.
      if (job.cancelled.get()) {
        finish(job, State.CANCELLED)
        return
      }

      // Only a fully successful move deletes the originals. A file skipped because its name was
      // taken has no target and was never copied; one already in the library has its target.
      if (job.op == "move" && job.results.none { it.state == "failed" || (it.state == "skipped" && it.targetUri.isEmpty()) }) {
        // Deletes each top-level source endpoint recursively, not the planned items one by one.
        removeSources(context, job, sources)
      }

      // Removal failures recorded by removeSources also make the result PARTIAL.
      finish(job, if (job.results.any { it.state == "failed" }) State.PARTIAL else State.DONE)
    } catch (failure: Exception) {
      Log.w(TAG, "Job ${job.id} failed", failure)
      job.error = failure.message ?: "Failed"
      finish(job, State.FAILED)
    }
  }

  /**
   * A move whose sources all share the target's connector is done in place,
   * without copying contents, when the provider can move or rename.
   */
  private fun canRelocateInPlace(job: Job, sources: List<Endpoint>, target: Endpoint): Boolean {
    if (job.op != "move") return false
    // One source from another connector sends the whole job down the copy path.
    if (sources.any { it.connector.id != target.connector.id }) return false
    val capabilities = StorageProviders.provider(target.connector.type).capabilities(target.connector)
    return capabilities.move || capabilities.rename
  }

  private fun relocateInPlace(
    context: Context,
    job: Job,
    sources: List<Endpoint>,
    target: Endpoint,
  ) {
    val connector = target.connector
    val provider = StorageProviders.provider(connector.type)
    job.state = State.RUNNING
    job.filesTotal = sources.size
    for (source in sources) {
      if (job.cancelled.get()) {
        finish(job, State.CANCELLED)
        return
      }
      job.currentPath = source.path
      val failure = runCatching {
        val src = StorageProviders.resolve(source.connector, source.path)
        // The source keeps its own name inside the target folder.
        val dst = StorageProviders.resolve(connector, StoragePath.join(target.path, src.name))
        // Moving an item onto itself is recorded as skipped.
        if (src.relative == dst.relative) {
          job.results += ItemResult(source.path, "skipped", "Already there")
          return@runCatching
        }
        StorageProviders.mutate(connector, arrayOf(src.relative, dst.relative)) {
          provider.move(context, connector, src, dst)
        }
        job.results += ItemResult(
          source.path,
          "moved",
          targetUri = StorageUri.connector(connector.id, dst.relative),
        )
      }.exceptionOrNull()
      if (failure != null) {
        Log.w(TAG, "Could not move ${source.path}", failure)
        job.results += ItemResult(source.path, "failed", failure.message ?: "Failed")
      }
      // Counts skipped and failed sources too.
      job.filesDone++
    }
    finish(job, if (job.results.any { it.state == "failed" }) State.PARTIAL else State.DONE)
  }

  /**
   * Clears currentPath so a finished job shows no item in progress.
   */
  private fun finish(job: Job, state: State) {
    job.state = state
    job.finishedAt = System.currentTimeMillis()
    job.currentPath = ""
  }

  /**
   * Walks one source recursively, planning where each file and folder lands.
   */
  private fun scan(
    context: Context,
    source: Endpoint,
    target: Endpoint,
    into: MutableList<PlannedItem>,
    depth: Int,
    relativeFolder: String,
  ) {
    // Thrown out of run's catch, so the job fails before any item is transferred.
    if (depth > MAX_DEPTH) throw StorageException("That folder is nested too deeply")
    if (into.size > MAX_ENTRIES) throw StorageException("That is more than $MAX_ENTRIES files")
    val provider = StorageProviders.provider(source.connector.type)
    val path = StorageProviders.resolve(source.connector, source.path)
    val name = path.name.ifBlank { source.connector.name }
    val entry =
      runCatching { provider.stat(context, source.connector, path) }.getOrNull()
    // When stat fails or returns null, a successful listing is taken to mean a folder.
    val isDirectory =
      entry?.isDirectory ?: runCatching { provider.list(context, source.connector, path) }.isSuccess

    if (!isDirectory) {
      into +=
        PlannedItem(
          source = source,
          target = target,
          sourcePath = path.relative,
          targetPath = StoragePath.join(StoragePath.under(target.path, relativeFolder), name),
          isDirectory = false,
          sizeBytes = entry?.sizeBytes ?: 0L,
          relativeFolder = relativeFolder,
        )
      return
    }

    // Each level appends its name, so children carry the full folder chain from the source root.
    val folder = StoragePath.join("/$relativeFolder", name).trim('/')
    into +=
      PlannedItem(
        source = source,
        target = target,
        sourcePath = path.relative,
        targetPath = StoragePath.under(target.path, "/$folder"),
        isDirectory = true,
        sizeBytes = 0L,
        relativeFolder = folder,
      )
    // Children are planned in listing order. A listing failure here fails the whole job.
    for (child in provider.list(context, source.connector, path)) {
      scan(context, Endpoint(source.connector, child.path), target, into, depth + 1, folder)
    }
  }

  private data class PlannedItem(
    val source: Endpoint,
    val target: Endpoint,
    val sourcePath: String,
    val targetPath: String,
    val isDirectory: Boolean,
    val sizeBytes: Long,
    val relativeFolder: String,
  )

  private fun transfer(
    context: Context,
    job: Job,
    item: PlannedItem,
    overwrite: String,
  ) {
    val sourceProvider = StorageProviders.provider(item.source.connector.type)
    val targetProvider = StorageProviders.provider(item.target.connector.type)
    val connector = item.target.connector

    /**
     * A failed mkdir is rethrown unless the target now stats as a directory.
     */
    if (item.isDirectory) {
      val path = StorageProviders.resolve(connector, item.targetPath)
      // Folder items record a result only when they fail: a failed mkdir counts unless the folder
      // is there after all, as when it already existed.
      runCatching {
        StorageProviders.mutate(connector, arrayOf(item.targetPath)) {
          targetProvider.mkdir(context, connector, path)
        }
      }.onFailure { if (runCatching { targetProvider.stat(context, connector, path) }.getOrNull()?.isDirectory != true) throw it }
      return
    }

    val source = StorageProviders.resolve(item.source.connector, item.sourcePath)
    var target = StorageProviders.resolve(connector, item.targetPath)
    /**
     * A stat failure is taken to mean the target is free.
     */
    val exists =
      runCatching { targetProvider.stat(context, connector, target) }.getOrNull()
    if (exists != null) {
      when (overwrite) {
        "skip" -> {
          job.results += ItemResult(item.sourcePath, "skipped", "Already there")
          return
        }
        "replace" ->
          StorageProviders.mutate(connector, arrayOf(item.targetPath)) {
            targetProvider.delete(context, connector, target, recursive = false)
          }
        else -> {
          // Rename: find the first free "name (2).ext"
          target = StorageProviders.resolve(connector, freeName(context, connector, target))
        }
      }
    }

    /**
     * use closes the source stream whether put returns or throws.
     */
    val stored =
      CountingInputStream(sourceProvider.open(context, item.source.connector, source), job).use { stream ->
        StorageProviders.mutate(connector, arrayOf(target.relative)) {
          targetProvider.put(context, connector, target, stream, item.sizeBytes)
        }
      }

    /**
     * A deduplicated store is "skipped" but keeps its targetUri, so a move still counts it as
     * success.
     */
    job.results +=
      ItemResult(
        path = item.sourcePath,
        state = if (stored.deduplicated) "skipped" else "copied",
        message = if (stored.deduplicated) "Already in the library" else "",
        targetUri = stored.uri,
      )
  }

  private fun removeSources(context: Context, job: Job, sources: List<Endpoint>) {
    for (source in sources) {
      // Each source is tried even after an earlier one fails to delete.
      val failure = runCatching {
        val provider = StorageProviders.provider(source.connector.type)
        val path = StorageProviders.resolve(source.connector, source.path)
        StorageProviders.mutate(source.connector, arrayOf(source.path)) {
          provider.delete(context, source.connector, path, recursive = true)
        }
      }.exceptionOrNull()
      if (failure != null) {
        // The copy itself succeeded, so this is only recorded; the copied
        // files stay where they arrived.
        job.results += ItemResult(source.path, "failed", "Copied, but could not be removed: ${failure.message}")
      }
    }
  }

  private fun freeName(context: Context, connector: StorageConnector, wanted: StoragePath.PathRef): String {
    val provider = StorageProviders.provider(connector.type)
    // "song.mp3" gives base "song" and ext "mp3", so candidates are "song (2).mp3" up to "song
    // (99).mp3". "README" has no dot, so candidates are "README (2)" and so on.
    val base = wanted.name.substringBeforeLast('.', wanted.name)
    val ext = wanted.name.substringAfterLast('.', "")
    // A top-level file has no parent segment, so "/" is used as the folder.
    val parent = wanted.relative.substringBeforeLast('/', "")
    for (n in 2..99) {
      val candidate = if (ext.isEmpty()) "$base ($n)" else "$base ($n).$ext"
      val path = StoragePath.join(parent.ifEmpty { "/" }, candidate)
      val ref = StorageProviders.resolve(connector, path)
      // A name counts as free when stat fails or returns null.
      if (runCatching { provider.stat(context, connector, ref) }.getOrNull() == null) {
        return path
      }
    }
    throw StorageException("Too many files called ${wanted.name} are already there")
  }

  private fun bytes(value: Long): String {
    val units = listOf("B", "KB", "MB", "GB", "TB")
    var size = value.toDouble()
    var index = 0
    // 1536 becomes 1.5 with unit KB. Division stops at TB however large the value is.
    while (size >= 1024 && index < units.size - 1) { size /= 1024; index++ }
    // format uses the default locale, so the decimal mark may be a comma.
    return "%.1f %s".format(size, units[index])
  }
}
