package io.torrara.kiosk.media.storage

import android.content.Context
import io.torrara.kiosk.ConfigManager
import io.torrara.kiosk.LayoutWidget

/**
 * Which content uses which media. Tokens are found through
 * [StorageUri.tokensIn] in every string value of every widget's settings,
 * and playlist items contribute their source directly.
 */
object MediaRefs {

  /** (uri, name of the referencing content). */
  fun all(context: Context): List<Pair<String, String>> {
    val config = ConfigManager.loadConfig(context)
    val refs = mutableListOf<Pair<String, String>>()

    // One entry is recorded per token found, so the same uri and owner pair can appear more than
    // once.
    fun scanWidgets(owner: String, widgets: List<LayoutWidget>) = widgets.forEach { widget ->
      widget.settings.values.forEach { value ->
        StorageUri.tokensIn(value).forEach { refs += it to owner }
      }
    }

    config.display.playlists.forEach { playlist ->
      val owner = "Playlist “${playlist.name}”"
      playlist.items.forEach { if (it.source.isNotBlank()) refs += it.source to owner }
    }
    config.display.layouts.forEach { layout ->
      val owner = "Layout “${layout.name}”"
      scanWidgets(owner, layout.widgets)
      // Older revisions are scanned too, so media that only a saved revision uses still counts as
      // in use by the layout.
      layout.revisions.forEach { scanWidgets(owner, it.widgets) }
    }
    return refs
  }

  /** Distinct names of the content referencing any uri that [matches] accepts. */
  fun usersOf(context: Context, matches: (uri: String) -> Boolean): List<String> =
    all(context).filter { (uri, _) -> matches(uri) }.map { it.second }.distinct()

  fun usersOfUri(context: Context, uri: String): List<String> =
    usersOf(context) { it == uri }

  /** A folder is in use when it or anything beneath it is referenced. */
  fun usersOfPath(context: Context, connectorId: String, path: String): List<String> {
    val normalised = StoragePath.normalise(path)
    val exact = "folder:$connectorId$normalised"
    val exactConnector = "connector:$connectorId$normalised"
    // At the root the prefix drops the normalised slash, so for connector c1 it is "folder:c1/"
    // rather than "folder:c1//". Elsewhere, path /a matches "folder:c1/a/x" but not
    // "folder:c1/ab".
    val underFolder = if (normalised == "/") "folder:$connectorId" else exact
    val underConnector = if (normalised == "/") "connector:$connectorId" else exactConnector
    return usersOf(context) { uri ->
      uri == exact || uri == exactConnector ||
        uri.startsWith("$underFolder/") || uri.startsWith("$underConnector/")
    }
  }

  // Published uris, cached per config revision.
  @Volatile private var cachedRevision: Long = -1L
  @Volatile private var cached: Set<String> = emptySet()

  /** Every uri any playlist or layout references. */
  fun publishedUris(context: Context): Set<String> {
    val revision = ConfigManager.revision
    if (revision == cachedRevision) return cached
    val uris = all(context).map { it.first }.toSet()
    // The set is written before the revision. The check above reads the revision first, so a
    // reader that sees the new revision also sees its set.
    cached = uris
    cachedRevision = revision
    return uris
  }

  /**
   * Is the kiosk allowed to see this file? Only connector and folder uris are
   * gated; anything else passes. A gated uri must be published itself or lie
   * beneath a published folder.
   */
  fun isPublic(context: Context, uri: String): Boolean {
    val storage = StorageUri.isConnector(uri) || StorageUri.isFolder(uri)
    if (!storage) return true

    val published = publishedUris(context)
    if (uri in published) return true

    // a folder publishes everything beneath it
    return published.any { enclosing ->
      enclosing.startsWith("folder:") && insideFolder(enclosing, uri)
    }
  }

  private fun insideFolder(folderUri: String, candidate: String): Boolean {
    val folder = StorageUri.parse(folderUri) ?: return false
    // a folder never covers a file on another connector
    val other = StorageUri.parse(candidate) ?: return false
    if (folder.connectorId != other.connectorId) return false
    // The trailing slash keeps folder /a from covering /ab, and the root stays "/" rather than
    // "//".
    val within = if (folder.path == "/") "/" else folder.path + "/"
    return other.path.startsWith(within)
  }

  /** Drop the cache. */
  fun forget() { cachedRevision = -1; cached = emptySet() }
}
