package io.torrara.kiosk.schedule

/** Pure resolution of which layout plays right now from a screen's time slots. */
object ScreenSchedule {

    data class Decision(
        /** Layout id to show right now. */
        val layoutId: String,
        /** The winning slot, or null. */
        val slot: ScheduleSlot?,
        /** Time of day (0..1440) when the decision could change next; 1440 = midnight. */
        val untilMinute: Int,
    )

    private fun dayAllowed(slot: ScheduleSlot, weekday: Int): Boolean =
        (slot.daysMask shr weekday) and 1 == 1

    /**
     * Adding 6 instead of subtracting 1 keeps the result non-negative, so Monday 0 gives Sunday 6.
     */
    private fun previousDay(weekday: Int): Int = (weekday + 6) % 7

    /** Does the slot cover minute [nowMinutes] of weekday [weekday] (Monday 0)? */
    fun covers(slot: ScheduleSlot, nowMinutes: Int, weekday: Int): Boolean {
        if (!slot.enabled) return false
        // Equal start and end would otherwise fall into the overnight branch and match the whole
        // day, so they count as empty instead.
        if (slot.startMinute == slot.endMinute) return false
        return if (slot.startMinute < slot.endMinute) {
            // Within the day: today must be an allowed day.
            dayAllowed(slot, weekday) &&
                nowMinutes in slot.startMinute until slot.endMinute
        } else {
            // Past midnight. Morning part belongs to yesterday's day bit.
            when {
                // For example, a Friday-only slot 1320..120 matches Friday at 23:00 through
                // today's bit and Saturday at 01:00 through Friday's bit.
                nowMinutes >= slot.startMinute -> dayAllowed(slot, weekday)
                nowMinutes < slot.endMinute -> dayAllowed(slot, previousDay(weekday))
                else -> false
            }
        }
    }

    fun withinDates(slot: ScheduleSlot, date: String): Boolean {
        // Plain string comparison works only for zero-padded yyyy-MM-dd dates, as dateOf produces.
        // A value of any other length is ignored as a bound. Both ends are inclusive.
        val f = slot.validFrom.takeIf { it.length == 10 }
        val u = slot.validUntil.takeIf { it.length == 10 }
        if (f != null && date < f) return false
        if (u != null && date > u) return false
        return true
    }

    /** The slot that wins right now, or null. Higher priority wins; ties go to the shorter
     *  window, then the most recent edit. */
    fun winning(
        slots: List<ScheduleSlot>, screenKey: String,
        nowMinutes: Int, weekday: Int, date: String,
    ): ScheduleSlot? = slots
        .asSequence()
        .filter { it.screenKey == screenKey }
        .filter { it.layoutId.isNotBlank() }
        .filter { withinDates(it, date) }
        .filter { covers(it, nowMinutes, weekday) }
        .sortedWith(
            compareByDescending<ScheduleSlot> { it.priority }
                .thenBy { it.lengthMinutes() }
                .thenByDescending { it.updatedAt }
        )
        .firstOrNull()

    /** What should be showing now, and the next time-of-day point where that could change. */
    fun decide(
        slots: List<ScheduleSlot>, screenKey: String, defaultLayoutId: String,
        nowMinutes: Int, weekday: Int, date: String,
    ): Decision {
        val w = winning(slots, screenKey, nowMinutes, weekday, date)
        val layout = w?.layoutId ?: defaultLayoutId
        val next = nextBoundary(slots, screenKey, nowMinutes)
        return Decision(layout, w, next)
    }

    /** Earliest boundary of any slot for this screen that lies after now; otherwise midnight,
     *  where the weekday and date roll over. */
    fun nextBoundary(slots: List<ScheduleSlot>, screenKey: String, nowMinutes: Int): Int {
        // Day masks and valid dates are ignored here, so the returned point may change nothing; it
        // is only a time to check again.
        val next = slots
            .filter { it.enabled && it.screenKey == screenKey }
            .flatMap { listOf(it.startMinute, it.endMinute) }
            .filter { it > nowMinutes }
            .minOrNull() ?: 1440
        return next.coerceAtMost(1440)
    }

    /** Calendar weekday -> Monday-0 index. */
    fun weekdayOf(calendar: java.util.Calendar): Int = when (calendar.get(java.util.Calendar.DAY_OF_WEEK)) {
        java.util.Calendar.MONDAY -> 0
        java.util.Calendar.TUESDAY -> 1
        java.util.Calendar.WEDNESDAY -> 2
        java.util.Calendar.THURSDAY -> 3
        java.util.Calendar.FRIDAY -> 4
        java.util.Calendar.SATURDAY -> 5
        else -> 6
    }

    fun minutesOf(calendar: java.util.Calendar): Int =
        calendar.get(java.util.Calendar.HOUR_OF_DAY) * 60 + calendar.get(java.util.Calendar.MINUTE)

    fun dateOf(calendar: java.util.Calendar): String =
        "%04d-%02d-%02d".format(
            java.util.Locale.US,
            calendar.get(java.util.Calendar.YEAR),
            calendar.get(java.util.Calendar.MONTH) + 1,
            calendar.get(java.util.Calendar.DAY_OF_MONTH)
        )

    /** 09:30 style label for minutes-of-day, midnight shown as 00:00. */
    fun label(minute: Int): String {
        // The % 24 makes 1440 read as 00:00.
        val h = (minute / 60) % 24
        val m = minute % 60
        return "%02d:%02d".format(java.util.Locale.US, h, m)
    }
}
