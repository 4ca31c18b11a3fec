package io.torrara.kiosk

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.net.TrafficStats
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.os.SystemClock
import android.view.Display
import com.google.gson.Gson
import java.io.File

/**
 * Builds a JSON report of live device telemetry (display, memory, storage,
 * CPU, temperature, network links and traffic).
 *
 * All values are best-effort: a field the OS won't give us falls back to a
 * default (-1 for temperature) rather than throwing.
 */
object DeviceReport {

    fun json(context: Context, discovery: DiscoveryService?): String {
        val config = ConfigManager.loadConfig(context)
        val status = DeviceController.getDeviceStatus(context)

        // Display
        val dm = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        // The default display can be null; realSize then stays 0 × 0.
        val primary = dm.getDisplay(Display.DEFAULT_DISPLAY)
        val realSize = Point()
        @Suppress("DEPRECATION")
        primary?.getRealSize(realSize)
        val dpi = context.resources.displayMetrics.densityDpi

        // Uptime
        val uptimeMs = SystemClock.elapsedRealtime()

        // Memory (system-wide)
        val mem = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(mem)
        val memTotal = mem.totalMem
        // Available memory includes what the system can reclaim, so used is total minus that.
        val memUsed = memTotal - mem.availMem

        // Storage (internal app data partition)
        val stat = StatFs(Environment.getDataDirectory().path)
        val diskTotal = stat.blockCountLong * stat.blockSizeLong
        // Counts only blocks usable by apps, so blocks reserved for the system show up as used.
        val diskFree = stat.availableBlocksLong * stat.blockSizeLong
        val diskUsed = diskTotal - diskFree

        val data = mapOf(
            "deviceId" to (discovery?.deviceId ?: ""),
            "deviceName" to config.admin.deviceName,
            "kioskTitle" to config.general.kioskTitle,
            "model" to "${Build.MANUFACTURER} ${Build.MODEL}",
            "osVersion" to "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
            "appVersion" to appVersion(context),
            "resolution" to "${realSize.x} × ${realSize.y}",
            "density" to dpi,
            "uptime" to formatUptime(uptimeMs),
            "ipAddress" to status.ipAddress,
            "wifiConnected" to status.wifiConnected,
            "batteryLevel" to status.batteryLevel,
            "isCharging" to status.isCharging,
            "brightness" to status.brightness,
            "orientation" to status.currentOrientation.name.lowercase(),
            "memoryUsedBytes" to memUsed,
            "memoryTotalBytes" to memTotal,
            "storageUsedBytes" to diskUsed,
            "storageTotalBytes" to diskTotal,
            "cpuLoad" to cpuLoad(),
            "cpuIsAppOnly" to !systemLoadReadable,
            "cpuCores" to Runtime.getRuntime().availableProcessors(),
            "temperature" to temperature(context),
            "kioskUrl" to config.general.kioskUrl,
            "links" to NetworkInfoProvider.links(context).map {
                mapOf(
                    "kind" to it.kind,
                    "label" to it.label,
                    "connected" to it.connected,
                    "detail" to it.detail,
                    "addresses" to it.addresses,
                    "metered" to it.metered
                )
            },
            "traffic" to traffic()
        )
        return Gson().toJson(data)
    }

    // Live transfer rate from the OS's own packet counters — no shell needed.
    // Rates are the delta since the previous call.
    private var lastRx = -1L
    private var lastTx = -1L
    private var lastAt = 0L

    /**
     * Shares the object's lock with cpuLoad and prime, so concurrent reports can't interleave
     * baseline updates.
     */
    @Synchronized
    private fun traffic(): Map<String, Any> {
        val rx = TrafficStats.getTotalRxBytes()
        val tx = TrafficStats.getTotalTxBytes()
        val now = System.currentTimeMillis()
        val unsupported = rx == TrafficStats.UNSUPPORTED.toLong()
        // The first read has no baseline, and a wall clock that hasn't advanced gives no interval;
        // both report 0 rates.
        val rates = if (unsupported || lastRx < 0 || now <= lastAt) doubleArrayOf(0.0, 0.0)
            else {
                // E.g. 2,000,000 bytes received over 4 s gives 500,000 bytes per second; a counter
                // that drops clamps to 0.
                val dt = (now - lastAt) / 1000.0
                // dt guard: a tight re-poll would otherwise produce a spike.
                if (dt <= 0.5) doubleArrayOf(0.0, 0.0)
                else doubleArrayOf(
                    ((rx - lastRx) / dt).coerceAtLeast(0.0),
                    ((tx - lastTx) / dt).coerceAtLeast(0.0)
                )
            }
        // Only advance the baseline on a real read.
        if (!unsupported) { lastRx = rx; lastTx = tx; lastAt = now }
        return mapOf(
            "supported" to !unsupported,
            "rxBytes" to rx, "txBytes" to tx,
            "downBytesPerSecond" to rates[0], "upBytesPerSecond" to rates[1]
        )
    }

    private fun temperature(context: Context): Double {
        // Battery temperature, reported in tenths of a degree Celsius.
        val battery = runCatching {
            val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            intent?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1)?.div(10.0) ?: -1.0
        }.getOrDefault(-1.0)
        // A missing extra gives -1 / 10 = -0.1, and 0 isn't plausible, so only positive readings
        // are used.
        if (battery > 0) return battery

        // Fall back to the first readable kernel thermal zone, if any.
        return runCatching {
            // listFiles returns null when the directory can't be listed, which ends in -1.0.
            File("/sys/class/thermal").listFiles { f -> f.name.startsWith("thermal_zone") }
                ?.firstNotNullOfOrNull { zone ->
                    val temp = File(zone, "temp").takeIf { it.canRead() }?.readText()?.trim()
                    // Values above 1000 are taken as millidegrees, e.g. 45000 gives 45.0; zones
                    // outside 1..150 are skipped for the next one.
                    temp?.toLongOrNull()?.let { if (it > 1000) it / 1000.0 else it.toDouble() }
                        ?.takeIf { it in 1.0..150.0 }
                }
        }.getOrNull() ?: -1.0
    }

    private fun appVersion(context: Context): String = runCatching {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "—"
    }.getOrDefault("—")

    // When /proc/loadavg isn't readable, this meters *this app's own* CPU time
    // (android.os.Process.getElapsedCpuTime) as a % of wall-clock time since
    // the last read; the report flags this via cpuIsAppOnly.
    private var lastCpuMillis = -1L
    private var lastCpuAt = 0L
    private var lastCpuValue = -1.0

    /**
     * Checked once per process; later read failures fall through to the app-only meter.
     */
    private val systemLoadReadable: Boolean by lazy {
        runCatching { File("/proc/loadavg").readText().isNotBlank() }.getOrDefault(false)
    }

    // Reset the baseline so the next reading measures a real interval from now.
    @Synchronized
    fun prime() {
        // lastCpuValue is left as is, so a read within 500 ms afterwards still returns the
        // previous value.
        lastCpuMillis = android.os.Process.getElapsedCpuTime()
        lastCpuAt = SystemClock.elapsedRealtime()
    }

    @Synchronized
    private fun cpuLoad(): Double {
        // Prefer system-wide load when readable; fall back to this app's own
        // CPU usage otherwise or if parsing fails.
        if (systemLoadReadable) {
            runCatching {
                // First field is the 1-minute load, e.g. 2.0 on 4 cores gives 50%; load above the
                // core count clamps to 100.
                val first = File("/proc/loadavg").readText().trim().split(" ")[0].toDouble()
                (first / Runtime.getRuntime().availableProcessors().coerceAtLeast(1) * 100.0)
                    .coerceIn(0.0, 100.0)
            }.getOrNull()?.let { return it }
        }

        val now = android.os.Process.getElapsedCpuTime()
        val nowMono = SystemClock.elapsedRealtime()
        val dtWall = nowMono - lastCpuAt
        val last = lastCpuMillis

        // On the first read only the baseline is set, and lastCpuValue (initially -1.0) is
        // returned.
        if (last >= 0 && dtWall > 0) {
            // Guard against a tight double-read producing a bogus spike: if
            // there's less than half a second of wall time since the last
            // sample, don't trust the delta.
            if (dtWall < 500) return lastCpuValue

            // The baseline moves only when a delta is accepted, so short re-polls don't shrink the
            // next window.
            lastCpuMillis = now
            lastCpuAt = nowMono

            val dtCpu = now - last

            // E.g. 250 ms of CPU over 1000 ms of wall time gives 25%; several busy threads can
            // exceed 100 and are clamped.
            lastCpuValue = (dtCpu.toDouble() / dtWall.toDouble() * 100.0).coerceIn(0.0, 100.0)
            return lastCpuValue
        }

        lastCpuMillis = now
        lastCpuAt = nowMono
        return lastCpuValue
    }

    private fun formatUptime(ms: Long): String {
        // E.g. 90,061,000 ms is 1501 minutes, formatted as 1d 1h 1m.
        val totalMinutes = ms / 60000
        val days = totalMinutes / 1440
        val hours = (totalMinutes / 60) % 24
        val minutes = totalMinutes % 60
        return when {
            days > 0 -> "${days}d ${hours}h ${minutes}m"
            hours > 0 -> "${hours}h ${minutes}m"
            else -> "${minutes}m"
        }
    }
}
