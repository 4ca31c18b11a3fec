package io.torrara.kiosk.ui

import io.torrara.kiosk.PowerSettings

/**
 * Wake / sleep schedule helpers. A "sleep" window may wrap midnight (e.g. 22:00 → 07:00) or fall
 * on one side of it (08:00 → 18:00). Times are "HH:mm" strings; anything malformed is treated as
 * "no window".
 */
object PowerSchedule {
    /** Parses "HH:mm" into minutes-since-midnight, or null if malformed. */
    fun minutes(hhmm: String): Int? {
        val parts = hhmm.trim().split(":")
        if (parts.size != 2) return null
        val h = parts[0].toIntOrNull() ?: return null
        val m = parts[1].toIntOrNull() ?: return null
        if (h !in 0..23 || m !in 0..59) return null
        return h * 60 + m
    }

    /**
     * True when [nowMinutes] falls inside the OFF window [sleepAt, wakeAt). Handles windows that
     * wrap midnight. Malformed or zero-length windows are never "inside".
     */
    fun inOffWindow(nowMinutes: Int, sleepAt: String, wakeAt: String): Boolean {
        val sleep = minutes(sleepAt) ?: return false
        val wake = minutes(wakeAt) ?: return false
        if (sleep == wake) return false
        return if (sleep < wake) {
            nowMinutes in sleep until wake        // e.g. 08:00–18:00
        } else {
            nowMinutes >= sleep || nowMinutes < wake  // e.g. 22:00–07:00 (wraps midnight)
        }
    }

    /** Convenience overload taking the power settings. */
    fun inOffWindow(nowMinutes: Int, power: PowerSettings): Boolean =
        inOffWindow(nowMinutes, power.sleepAt, power.wakeAt)

    /**
     * Whether wake is currently permitted at [nowMinutes]: [PowerSettings.allowWake] must be on,
     * and if [PowerSettings.respectScheduleOnWake] is set, waking inside the OFF window is not
     * allowed. When respectScheduleOnWake is off, the device wakes at any time.
     */
    fun wakeAllowed(nowMinutes: Int, power: PowerSettings): Boolean {
        if (!power.allowWake) return false
        if (!power.respectScheduleOnWake) return true
        return !inOffWindow(nowMinutes, power)
    }
}
