package io.torrara.kiosk

import com.google.gson.annotations.SerializedName

/**
 * One saved revision of a layout.
 */
data class LayoutRevision(
    @SerializedName("revision") var revision: Int = 1,
    @SerializedName("savedAt") var savedAt: Long = 0L,
    @SerializedName("basedOn") var basedOn: Int = 0,
    @SerializedName("targetWidth") var targetWidth: Int = 1920,
    @SerializedName("targetHeight") var targetHeight: Int = 1080,
    @SerializedName("fitMode") var fitMode: LayoutFit = LayoutFit.RESPONSIVE,
    @SerializedName("columns") var columns: Int = 12,
    @SerializedName("rows") var rows: Int = 8,
    @SerializedName("gap") var gap: Int = 0,
    @SerializedName("style") var style: MutableMap<String, String> = mutableMapOf(),
    @SerializedName("variables") var variables: MutableMap<String, String> = mutableMapOf(),
    @SerializedName("widgets") var widgets: MutableList<LayoutWidget> = mutableListOf(),
) {
    /** View this revision's content as a runtime [ScreenLayout] with the given identity. */
    fun asLayout(id: String, name: String): ScreenLayout = ScreenLayout(
        id = id,
        name = name,
        targetWidth = targetWidth,
        targetHeight = targetHeight,
        fitMode = fitMode,
        columns = columns,
        rows = rows,
        gap = gap,
        style = style,
        variables = variables,
        widgets = widgets,
        revision = revision,
        savedAt = savedAt,
    )
}
