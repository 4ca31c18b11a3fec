package io.torrara.kiosk.schedule

import com.google.gson.annotations.SerializedName

/** One time slot: from startMinute to endMinute (minutes of day, 0..1440), on the days in
 *  daysMask (bit 0 = Monday ... bit 6 = Sunday), within validFrom..validUntil (either may be
 *  blank). endMinute less than startMinute means the slot continues past midnight. If several
 *  slots match, the higher priority wins, then the shorter window. */
data class ScheduleSlot(
    @SerializedName("id") var id: String = "",
    @SerializedName("screenKey") var screenKey: String = "",
    @SerializedName("layoutId") var layoutId: String = "",
    @SerializedName("label") var label: String = "",
    @SerializedName("startMinute") var startMinute: Int = 0,
    @SerializedName("endMinute") var endMinute: Int = 0,
    @SerializedName("daysMask") var daysMask: Int = 127,
    @SerializedName("validFrom") var validFrom: String = "",
    @SerializedName("validUntil") var validUntil: String = "",
    @SerializedName("priority") var priority: Int = 0,
    @SerializedName("enabled") var enabled: Boolean = true,
    @SerializedName("updatedAt") var updatedAt: Long = 0L
) {
    /**
     * Overnight windows wrap through midnight: start 1320, end 120 gives 1440 - 1320 + 120 = 240
     * minutes. Equal start and end give 1440, though covers() never matches such a slot.
     */
    fun lengthMinutes(): Int =
        if (endMinute > startMinute) endMinute - startMinute
        else 1440 - startMinute + endMinute
}
