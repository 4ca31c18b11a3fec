package io.torrara.kiosk.media.storage

/**
 * Normalises connector paths into one canonical form and rejects paths that
 * step outside their root. The root itself is exactly "/".
 */
object StoragePath {

  private const val MAX_LENGTH: Int = 1024
  private const val MAX_SEGMENT: Int = 255
  private const val MAX_SEGMENTS: Int = 64

  data class PathRef(
    /** The caller's requested path after validation. */
    val relative: String,
    /** The same path under the connector root. */
    val absolute: String,
  ) {
    val name: String
      get() = absolute.substringAfterLast('/')

    val parent: String
      get() {
        val slash = absolute.lastIndexOf('/')
        return if (slash <= 0) "/" else absolute.substring(0, slash)
      }
  }

  fun normalise(raw: String): String {
    if (raw.length > MAX_LENGTH) throw SecurityException("That path is too long")
    if (raw.any { it.code < 0x20 || it.code == 0x7f }) {
      throw SecurityException("Illegal character in that path")
    }

    val segments = ArrayList<String>()
    for (segment in raw.replace('\\', '/').split('/')) {
      when {
        segment.isEmpty() || segment == "." -> Unit
        segment == ".." -> {
          if (segments.isEmpty()) {
            throw SecurityException("That path leaves the connector's folder")
          }
          segments.removeAt(segments.size - 1)
        }
        else -> {
          if (segment.isBlank()) throw SecurityException("That path has an empty folder name")
          if (segment.length > MAX_SEGMENT) throw SecurityException("That name is too long")
          segments.add(segment)
        }
      }
    }
    if (segments.size > MAX_SEGMENTS) {
      throw SecurityException("That path is nested too deeply")
    }
    if (segments.isEmpty()) return "/"
    return "/" + segments.joinToString("/")
  }

  /** True when [candidate] is equal to, or nested under, [base]. */
  fun isInside(base: String, candidate: String): Boolean {
    val root = normalise(base)
    val full = normalise(candidate)
    if (root == "/") return true
    return full == root || full.startsWith("$root/")
  }

  /** Resolve a caller-relative path under a validated root. */
  fun resolve(basePath: String, relative: String): PathRef {
    val base = normalise(basePath)
    val requested = normalise(relative)
    val absolute = normalise(if (base == "/") requested else "$base$requested")
    if (!isInside(base, absolute)) {
      throw SecurityException("That path leaves the connector's folder")
    }
    return PathRef(relative = requested, absolute = absolute)
  }

  /** Join one validated name onto a folder. */
  fun join(folder: String, name: String): String {
    val parent = normalise(folder)
    val segment = segment(name)
    return if (parent == "/") "/$segment" else "$parent/$segment"
  }

  /** Combine two paths where the second is relative to the first. */
  fun under(folder: String, relative: String): String {
    val parent = normalise(folder)
    val rel = normalise(relative)
    if (rel == "/") return parent
    if (parent == "/") return rel
    return normalise("$parent$rel")
  }

  /** Validate a single folder or file name. */
  fun segment(name: String): String {
    val canonical = normalise(name)
    val parts = canonical.trim('/').split('/')
    if (canonical == "/" || parts.size != 1) {
      throw SecurityException("A name cannot contain a folder separator")
    }
    return parts[0]
  }
}
