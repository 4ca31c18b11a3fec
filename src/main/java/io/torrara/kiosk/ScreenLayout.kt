package io.torrara.kiosk

import com.google.gson.annotations.SerializedName

/**
 * A saved layout: a grid canvas plus the widgets placed on it, together with its revision history.
 */
data class ScreenLayout(
    @SerializedName("id") var id: String = "",
    @SerializedName("name") var name: String = "Untitled layout",
    /** Native canvas the coordinates refer to. */
    @SerializedName("targetWidth") var targetWidth: Int = 1920,
    @SerializedName("targetHeight") var targetHeight: Int = 1080,
    @SerializedName("fitMode") var fitMode: LayoutFit = LayoutFit.RESPONSIVE,
    @SerializedName("columns") var columns: Int = 12,
    @SerializedName("rows") var rows: Int = 8,
    /** px gap between tracks on the native canvas. */
    @SerializedName("gap") var gap: Int = 0,
    @SerializedName("style") var style: MutableMap<String, String> = mutableMapOf(),
    @SerializedName("variables") var variables: MutableMap<String, String> = mutableMapOf(),
    @SerializedName("widgets") var widgets: MutableList<LayoutWidget> = mutableListOf(),
    /**
     * The revision [widgets] currently reflect.
     *
     * `0` means *no revision has ever been saved*; it lets [draftDiffersFromBase] tell a fresh
     * layout apart from one whose base revision is missing.
     */
    @SerializedName("revision") var revision: Int = 0,
    @SerializedName("savedAt") var savedAt: Long = 0L,
    @SerializedName("revisions") var revisions: MutableList<LayoutRevision> = mutableListOf(),
    /** The revision that has been published. */
    @SerializedName("publishedRevision") var publishedRevision: Int = 0,
) {
    /** The published revision, when it is still in the history. */
    fun publishedRevisionOrNull(): LayoutRevision? = revisions.find { it.revision == publishedRevision }

    /** The revision the live `widgets` diverge from. */
    fun baseRevision(): LayoutRevision? = revisions.find { it.revision == revision }

    /** Is the live draft anything other than the revision it came from? */
    fun draftDiffersFromBase(): Boolean {
        // With no base revision in the history, only widgets decide whether there is a draft, so a
        // layout whose base is missing but has only style or variables counts as unchanged.
        val base = baseRevision() ?: return widgets.isNotEmpty()
        // The snapshot takes the base's save time, revision number and parent, so only canvas,
        // style, variables and widget content can make the two unequal.
        return base != snapshot(base.savedAt).copy(revision = base.revision, basedOn = base.basedOn)
    }

    /** Is the revision being edited already the published one? */
    fun currentIsPublished(): Boolean = revision != 0 && revision == publishedRevision

    /** Capture the live draft as a history entry. */
    fun snapshot(at: Long): LayoutRevision = LayoutRevision(
        revision = revision,
        savedAt = at,
        targetWidth = targetWidth, targetHeight = targetHeight, fitMode = fitMode,
        columns = columns, rows = rows, gap = gap,
        style = LinkedHashMap(style), variables = LinkedHashMap(variables),
        widgets = widgets.map { it.copy(settings = LinkedHashMap(it.settings)) }.toMutableList(),
    )

    /** Replace the live draft with a historic revision. */
    fun adoptDraft(source: LayoutRevision) {
        targetWidth = source.targetWidth; targetHeight = source.targetHeight; fitMode = source.fitMode
        columns = source.columns; rows = source.rows; gap = source.gap
        // Fresh maps and per-widget settings copies keep later edits to the draft from changing
        // the stored revision's maps or settings.
        style = LinkedHashMap(source.style); variables = LinkedHashMap(source.variables)
        widgets = source.widgets.map { it.copy(settings = LinkedHashMap(it.settings)) }.toMutableList()
        revision = source.revision; savedAt = source.savedAt
    }

    /** Null when the layout is safe to save; otherwise the reason it is not. */
    fun validate(): String? {
        // Gson can write null into these non-null properties from JSON. Reset them before the
        // checks below or callers touch them.
        if (style == null) style = mutableMapOf<String, String>()
        if (variables == null) variables = mutableMapOf<String, String>()
        if (widgets == null) widgets = mutableListOf<LayoutWidget>()
        if (revisions == null) revisions = mutableListOf<LayoutRevision>()

        // Only the first failure is reported, and the count is checked before any name or value.
        if (variables.size > MAX_VARIABLES) return "A layout can hold $MAX_VARIABLES variables; this one has ${variables.size}."
        for (name in variables.keys) {
            // For example, "max_1" and "_x" pass; "1max" and "a-b" fail.
            if (!VARIABLE_NAME.matches(name)) return "\"$name\" is not a usable variable name — start with a letter, then letters, digits or underscores."
        }
        // Length counts UTF-16 chars, so 4096 is the limit in chars, not bytes.
        for ((name, value) in variables) if (value.length > MAX_VARIABLE_CHARS) return "The default for \"$name\" is longer than $MAX_VARIABLE_CHARS characters."
        return null
    }

    companion object {
        val VARIABLE_NAME = Regex("^[A-Za-z_]\\w*$")

        /** The most revisions kept per layout. */
        const val MAX_REVISIONS = 20

        /** The longest default a variable may have. */
        const val MAX_VARIABLE_CHARS = 4096

        /** The most variables a layout may declare. */
        const val MAX_VARIABLES = 64
    }
}
