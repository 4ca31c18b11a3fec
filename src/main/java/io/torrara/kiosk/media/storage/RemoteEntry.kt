package io.torrara.kiosk.media.storage

import io.torrara.kiosk.media.MediaLibrary

/** One row in a connector or folder listing. */
data class RemoteEntry(
  val name: String,
  /** Connector-relative path of the entry. */
  val path: String,
  val isDirectory: Boolean,
  val sizeBytes: Long = 0,
  val modifiedAt: Long = 0,
  val mime: String = "",
  /** Storage uri of the entry. */
  val uri: String = "",
  val deduplicated: Boolean = false,
) {
  /** The media kind of a row, from its mime or, if blank, its name. */
  val kind: String get() = MediaLibrary.kindOf(mime.ifBlank { MediaLibrary.mimeFromName(name) }, name)
}
