/*
 * Describes one locally hosted site as a Gson-mapped record: its identity, entry file, source,
 * update interval and size figures.
 */
package io.torrara.kiosk

import com.google.gson.annotations.SerializedName

/**
 * With no JSON values, a site is static, entered at index.html, with zero update hours and zero
 * size counts.
 */
data class HostedSite(
    @SerializedName("id") var id: String = "",
    @SerializedName("name") var name: String = "",
    @SerializedName("entry") var entry: String = "index.html",
    @SerializedName("kind") var kind: String = "static",
    @SerializedName("note") var note: String = "",
    @SerializedName("sourceUrl") var sourceUrl: String = "",
    @SerializedName("spaFallback") var spaFallback: Boolean = false,
    @SerializedName("updateHours") var updateHours: Int = 0,
    @SerializedName("sizeBytes") var sizeBytes: Long = 0L,
    @SerializedName("fileCount") var fileCount: Int = 0,
    @SerializedName("updatedAt") var updatedAt: Long = 0L,
)
