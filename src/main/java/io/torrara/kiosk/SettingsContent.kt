/*
 * Builds the settings drawer's model as four tabs, General, Display, Content and System, each a
 * list of titled sections holding rows. Rows do not hold values of their own: every input, toggle,
 * choice and time row carries get and set lambdas that read and write the KioskConfig passed in at
 * the moment the drawer calls them, and info rows read DeviceStatus the same way. Action rows only
 * forward taps to the caller's callbacks, several of which default to doing nothing. The one
 * change made to the config while building is that any external display not yet stored gets a
 * default entry added.
 */
package io.torrara.kiosk

import io.torrara.kiosk.ui.SettingRow
import io.torrara.kiosk.ui.SettingSection
import io.torrara.kiosk.ui.SettingsTab

/**
 * Builds the four tabs the settings drawer shows, bound to the live config.
 */
fun buildSettingsTabs(
    config: KioskConfig,
    status: DeviceStatus,
    onOpenWebConfig: () -> Unit,
    onChangeLauncher: () -> Unit,
    onGrantPermissions: () -> Unit,
    onOpenAppDrawer: () -> Unit,
    onThemeModeChanged: (ThemeMode) -> Unit,
    onExportConfig: () -> Unit,
    onImportConfig: () -> Unit,
    onSetAsHome: () -> Unit,
    onPickAllowedApps: () -> Unit,
    onWakeScreen: () -> Unit = {},
    externalDisplays: List<Pair<String, String>> = emptyList(),
    onDesignLayout: (String) -> Unit = {},
    onOpenLayouts: () -> Unit = {},
    onOpenMedia: () -> Unit = {},
    onEnableDeviceAdmin: () -> Unit = {},
    onOpenSchedule: () -> Unit = {},
    onOpenNetworkSettings: (String) -> Unit = {},
    networkLinks: List<NetworkInfoProvider.Link> = emptyList(),
): List<SettingsTab> = listOf(
    SettingsTab(
        "General",
        listOf(
            SettingSection(
                "Identity",
                "How this panel names itself and what it shows.",
                listOf(
                    SettingRow.Input(
                        key = "admin.deviceName",
                        label = "Device name",
                        help = "Shown in the toolbar and in the web panel.",
                        placeholder = "Kiosk display",
                        get = { config.admin.deviceName },
                        set = { config.admin.deviceName = it },
                    ),
                    SettingRow.Input(
                        key = "general.kioskTitle",
                        label = "Kiosk title",
                        placeholder = "TorraRa",
                        get = { config.general.kioskTitle },
                        set = { config.general.kioskTitle = it },
                    ),
                ),
            ),
            SettingSection(
                "Refresh",
                "Content refreshes per widget — each one has its own interval in the layout " +
                    "designer, so a live queue can update every thirty seconds beside a notice " +
                    "that never changes. What is left here is the whole-screen behaviour: when " +
                    "the panel reloads itself after somebody has been using it.",
                listOf(
                    SettingRow.Input(
                        key = "general.reload.idleSeconds",
                        label = "Idle before acting (seconds)",
                        help = "How long with nobody touching the panel. 0 turns it off.",
                        placeholder = "0",
                        numeric = true,
                        get = { config.general.reload.idleSeconds.toString() },
                        set = { config.general.reload.idleSeconds = it.toIntOrNull() ?: 0 },
                    ),
                    SettingRow.Choice(
                        key = "general.reload.idleAction",
                        label = "When idle",
                        help = "Reloading is not always right — a lobby panel may want the screen off.",
                        options = listOf(
                            SettingRow.Choice.Option("reload", "Reload"),
                            SettingRow.Choice.Option("home", "Home"),
                            SettingRow.Choice.Option("screensaver", "Saver"),
                            SettingRow.Choice.Option("screen_off", "Screen off"),
                            SettingRow.Choice.Option("nothing", "Nothing"),
                        ),
                        get = { config.general.reload.idleAction.name.lowercase() },
                        set = {
                            config.general.reload.idleAction = when (it) {
                                "home" -> IdleAction.HOME
                                "screensaver" -> IdleAction.SCREENSAVER
                                "screen_off" -> IdleAction.SCREEN_OFF
                                "nothing" -> IdleAction.NOTHING
                                else -> IdleAction.RELOAD
                            }
                        },
                    ),
                    SettingRow.Toggle(
                        key = "general.reload.reloadCurrentPage",
                        label = "Reload the current page",
                        help = "Off returns to the start URL, which is usually what a kiosk should do.",
                        get = { config.general.reload.reloadCurrentPage },
                        set = { config.general.reload.reloadCurrentPage = it },
                    ),
                    SettingRow.Toggle(
                        key = "general.reload.skipIfOnStartUrl",
                        label = "Skip if already on the start page",
                        help = "Stops a dashboard being re-fetched when it is already showing the right page.",
                        get = { config.general.reload.skipIfOnStartUrl },
                        set = { config.general.reload.skipIfOnStartUrl = it },
                    ),
                ),
            ),
            SettingSection(
                "Recovery",
                "How the panel gets itself back after a network or page failure — the paths " +
                    "that matter when nobody is in the building.",
                listOf(
                    SettingRow.Toggle(
                        key = "general.reload.onNetworkReconnect",
                        label = "Reload when the network returns",
                        help = "Recovers a panel that lost the link, e.g. after a switch reboot.",
                        get = { config.general.reload.onNetworkReconnect },
                        set = { config.general.reload.onNetworkReconnect = it },
                    ),
                    SettingRow.Toggle(
                        key = "general.reload.afterPageError",
                        label = "Retry after a page error",
                        help = "Otherwise an error page stays up until someone walks over to it.",
                        get = { config.general.reload.afterPageError },
                        set = { config.general.reload.afterPageError = it },
                    ),
                    SettingRow.Input(
                        key = "general.reload.errorRetrySeconds",
                        label = "Retry after (seconds)",
                        placeholder = "30",
                        numeric = true,
                        get = { config.general.reload.errorRetrySeconds.toString() },
                        set = { config.general.reload.errorRetrySeconds = it.toIntOrNull() ?: 30 },
                    ),
                    SettingRow.Input(
                        key = "general.reload.startupDelaySeconds",
                        label = "Delay the first load (seconds)",
                        help = "Waits at boot so the panel is not racing DHCP and showing an " +
                            "error for the first few seconds of every power cycle.",
                        placeholder = "0",
                        numeric = true,
                        get = { config.general.reload.startupDelaySeconds.toString() },
                        set = { config.general.reload.startupDelaySeconds = it.toIntOrNull() ?: 0 },
                    ),
                    SettingRow.Toggle(
                        key = "general.reloadOnScreenOn",
                        label = "Reload when the screen wakes",
                        help = "Fetch fresh content the moment the panel comes back on.",
                        get = { config.general.reloadOnScreenOn },
                        set = { config.general.reloadOnScreenOn = it },
                    ),
                ),
            ),
            SettingSection(
                "Clear on reload",
                "What gets wiped each time the page is fetched again. Four separate switches " +
                    "because they cost very different things — dropping cookies signs the panel " +
                    "out of whatever it was logged in to.",
                listOf(
                    SettingRow.Toggle(
                        key = "general.reload.clearCache",
                        label = "Cache",
                        help = "Forces a genuinely fresh fetch. Slower, but defeats stale content.",
                        get = { config.general.reload.clearCache },
                        set = { config.general.reload.clearCache = it },
                    ),
                    SettingRow.Toggle(
                        key = "general.reload.clearWebStorage",
                        label = "Web storage",
                        help = "localStorage and IndexedDB.",
                        get = { config.general.reload.clearWebStorage },
                        set = { config.general.reload.clearWebStorage = it },
                    ),
                    SettingRow.Toggle(
                        key = "general.reload.clearCookies",
                        label = "Cookies",
                        help = "Ends any session the page was holding.",
                        get = { config.general.reload.clearCookies },
                        set = { config.general.reload.clearCookies = it },
                    ),
                    SettingRow.Toggle(
                        key = "general.reload.clearHistory",
                        label = "History",
                        help = "Stops Back walking to whatever the last visitor was looking at.",
                        get = { config.general.reload.clearHistory },
                        set = { config.general.reload.clearHistory = it },
                    ),
                ),
            ),
            SettingSection(
                "Network",
                "Read-only. Shown here because the panel has no other way to report it.",
                listOf(
                    SettingRow.Info(
                        key = "status.ipAddress",
                        label = "IP address",
                        value = { status.ipAddress },
                    ),
                    SettingRow.Info(
                        key = "status.wifiConnected",
                        label = "Wi-Fi",
                        value = { if (status.wifiConnected) "Connected" else "Disconnected" },
                        statusIcon = if (status.wifiConnected) R.drawable.ic_check else R.drawable.ic_close,
                        statusTone = { if (status.wifiConnected) R.attr.tokenSuccess else R.attr.tokenDanger },
                    ),
                ) + networkLinks.map { link ->
                    SettingRow.Action(
                        key = "action.network.${link.kind}",
                        label = link.label,
                        description = link.detail,
                        iconRes = R.drawable.ic_globe,
                        invoke = { onOpenNetworkSettings(link.kind) },
                    )
                },
            ),
        ),
    ),

    SettingsTab(
        "Display",
        buildList {
            // The Display tab uses buildList rather than listOf because a section per external
            // display is added in a loop. That loop sits between fixed sections, so the order here
            // is the order shown: Appearance, Orientation, Proof of play, Screens and layouts,
            // Interaction, Screen and power, one section per external display, then Screen saver.
            // In the theme choice, get returns the enum name in lower case, so each option key
            // must equal a lowercased ThemeMode constant for the current value to be selected. For
            // example, AUTO reads back as "auto". Any unknown key is stored as DARK. The config is
            // written before onThemeModeChanged runs, so the callback already sees the new mode in
            // the config.
            add(
                SettingSection(
                    "Appearance",
                    "The ground the interface is drawn on.",
                    listOf(
                        SettingRow.Choice(
                            key = "display.themeMode",
                            label = "Theme",
                            help = "Dark suits a panel that is lit all day. Automatic follows the device.",
                            options = listOf(
                                SettingRow.Choice.Option("dark", "Dark"),
                                SettingRow.Choice.Option("light", "Light"),
                                SettingRow.Choice.Option("auto", "Auto"),
                            ),
                            get = { config.display.themeMode.name.lowercase() },
                            set = {
                                val mode = when (it) {
                                    "dark" -> ThemeMode.DARK
                                    "light" -> ThemeMode.LIGHT
                                    "auto" -> ThemeMode.AUTO
                                    else -> ThemeMode.DARK
                                }
                                config.display.themeMode = mode
                                onThemeModeChanged(mode)
                            },
                        ),
                    ),
                ),
            )

            // The lock toggle and the angle choice are separate fields, and neither setter touches
            // the other. Picking an angle while the lock is off still stores that angle, and it is
            // kept for when the lock is turned back on. Each option key in the choice maps to
            // exactly one ScreenOrientation constant when set. The four angles become ROTATION_0
            // to ROTATION_270, "locked" becomes LOCKED, and any other string falls back to
            // ROTATION_0. Because of that fallback, a stray or renamed key can never leave the
            // orientation unset.
            add(
                SettingSection(
                    "Orientation",
                    "Which way up the panel is mounted.",
                    listOf(
                        SettingRow.Toggle(
                            key = "display.lockScreenOrientation",
                            label = "Lock the orientation",
                            help = "Off follows the sensor. A mounted panel should be locked, " +
                                "or a passer-by tilting it re-lays out the page.",
                            get = { config.display.lockScreenOrientation },
                            set = { config.display.lockScreenOrientation = it },
                        ),
                        SettingRow.Choice(
                            key = "display.orientation",
                            label = "Locked to",
                            help = "Angles are relative to the device's natural orientation, so on " +
                                "a natively-landscape tablet 0 is landscape. Keep current holds " +
                                "whatever is on screen now.",
                            options = listOf(
                                SettingRow.Choice.Option("rotation_0", "0"),
                                SettingRow.Choice.Option("rotation_90", "90"),
                                SettingRow.Choice.Option("rotation_180", "180"),
                                SettingRow.Choice.Option("rotation_270", "270"),
                                SettingRow.Choice.Option("locked", "Keep current"),
                            ),
                            get = {
                                when (config.display.orientation) {
                                    // The getter folds pairs of constants onto one option key. A
                                    // stored LANDSCAPE is shown as the same choice as ROTATION_90,
                                    // so a config holding either value highlights "90". Reading
                                    // never changes what is stored. Only when an option is picked
                                    // does set write the ROTATION_ constant, so a config holding
                                    // LANDSCAPE turns into ROTATION_90 only after someone chooses
                                    // that row.
                                    ScreenOrientation.ROTATION_90, ScreenOrientation.LANDSCAPE -> "rotation_90"
                                    // A stored REVERSE_PORTRAIT is shown as "180" alongside
                                    // ROTATION_180. Picking "180" writes back ROTATION_180.
                                    ScreenOrientation.ROTATION_180, ScreenOrientation.REVERSE_PORTRAIT -> "rotation_180"
                                    // A stored REVERSE_LANDSCAPE is shown as "270" alongside
                                    // ROTATION_270. Picking "270" writes back ROTATION_270.
                                    ScreenOrientation.ROTATION_270, ScreenOrientation.REVERSE_LANDSCAPE -> "rotation_270"
                                    // LOCKED has its own option, "Keep current", and round-trips
                                    // unchanged. Any constant not listed in these branches,
                                    // ROTATION_0 included, falls to the else branch and is shown
                                    // as "0".
                                    ScreenOrientation.LOCKED -> "locked"
                                    else -> "rotation_0"
                                }
                            },
                            set = {
                                config.display.orientation = when (it) {
                                    "rotation_90" -> ScreenOrientation.ROTATION_90
                                    "rotation_180" -> ScreenOrientation.ROTATION_180
                                    "rotation_270" -> ScreenOrientation.ROTATION_270
                                    "locked" -> ScreenOrientation.LOCKED
                                    else -> ScreenOrientation.ROTATION_0
                                }
                            },
                        ),
                    ),
                ),
            )

            // The two retention inputs parse the typed text with toIntOrNull, and each has its own
            // fallback. Per-item days fall back to 30 and daily totals to 400 when the text is
            // empty or not a whole number. For example, "7.5" or "" stores 30 for per-item rows.
            // Neither setter checks for negative values. The help text's figure comes from a day's
            // seconds divided by the loop length: 86,400 divided by 10 gives 8,640 rows per
            // screen. The item-recording toggle and the master switch are stored independently, so
            // turning the record off leaves recordItems as it was.
            add(
                SettingSection(
                    "Proof of play",
                    "A record of what each screen actually showed, and for how long. Exported " +
                        "from the web panel.",
                    listOf(
                        SettingRow.Toggle(
                            key = "proof.enabled",
                            label = "Keep a record of what was shown",
                            help = "On by default: the value of a play log is that it was already " +
                                "running when somebody thought to ask for it.",
                            get = { config.proof.enabled },
                            set = { config.proof.enabled = it },
                        ),
                        SettingRow.Toggle(
                            key = "proof.recordItems",
                            label = "Record every item, not only the layout",
                            help = "The expensive half. Layouts alone already answer " +
                                "\u201cwhat was on that screen on Tuesday afternoon\u201d.",
                            get = { config.proof.recordItems },
                            set = { config.proof.recordItems = it },
                        ),
                        SettingRow.Input(
                            key = "proof.keepEventsDays",
                            label = "Keep per-item rows for (days)",
                            help = "After this they are folded into daily totals. A ten-second " +
                                "loop is 8,640 rows a day per screen.",
                            numeric = true,
                            get = { config.proof.keepEventsDays.toString() },
                            set = { config.proof.keepEventsDays = it.toIntOrNull() ?: 30 },
                        ),
                        SettingRow.Input(
                            key = "proof.keepSummaryDays",
                            label = "Keep daily totals for (days)",
                            numeric = true,
                            get = { config.proof.keepSummaryDays.toString() },
                            set = { config.proof.keepSummaryDays = it.toIntOrNull() ?: 400 },
                        ),
                    ),
                ),
            )

            // This section holds only actions, so it has no get or set and reads nothing from the
            // config. Each row's invoke is the caller's callback passed straight through.
            // onOpenLayouts, onOpenSchedule and onOpenMedia all default to empty lambdas, so if a
            // caller leaves one out, its row still appears and tapping it does nothing. Row keys
            // are fixed strings, unlike the per-display keys further down, so each of these rows
            // appears once however many screens are attached.
            add(
                SettingSection(
                    "Screens and layouts",
                    "Compose what each screen shows from widgets, and choose which layout " +
                        "goes where.",
                    listOf(
                        SettingRow.Action(
                            key = "action.screens_and_layouts",
                            label = "Screens and layouts",
                            description = "Design layouts and assign them to the built-in display " +
                                "or any attached screen.",
                            iconRes = R.drawable.ic_display,
                            invoke = onOpenLayouts,
                        ),
                        SettingRow.Action(
                            key = "action.schedule",
                            label = "Schedule",
                            description = "Choose which layout each screen shows at which times " +
                                "of the day, and which days of the week.",
                            iconRes = R.drawable.ic_calendar,
                            invoke = onOpenSchedule,
                        ),
                        SettingRow.Action(
                            key = "action.media",
                            label = "Media and applications",
                            description = "Upload pictures and video, connect network storage, " +
                                "and deploy web applications the panel hosts itself.",
                            iconRes = R.drawable.ic_display,
                            invoke = onOpenMedia,
                        ),
                    ),
                ),
            )

            // The three toggles write nested fields under config.display.interaction. The last row
            // is read-only: its value lambda checks status.hasPhysicalKeyboard each time it is
            // called, not once at build time. Whether the text changes while the drawer is open
            // therefore depends on whether the DeviceStatus instance passed in is updated. It
            // shows "Connected" or "None connected" and has no setter, so nothing typed here can
            // change it.
            add(
                SettingSection(
                    "Interaction",
                    "What a visitor standing in front of this panel can do. The admin corner " +
                        "gesture keeps working whatever is set here.",
                    listOf(
                        SettingRow.Toggle(
                            key = "display.interaction.touchEnabled",
                            label = "Visitors can touch the screen",
                            help = "Off for a display that is only ever looked at.",
                            get = { config.display.interaction.touchEnabled },
                            set = { config.display.interaction.touchEnabled = it },
                        ),
                        SettingRow.Toggle(
                            key = "display.interaction.virtualKeyboard",
                            label = "On-screen keyboard",
                            help = "Off stops the keyboard appearing over the content. A USB or " +
                                "Bluetooth keyboard still works, and so does the admin PIN pad.",
                            get = { config.display.interaction.virtualKeyboard },
                            set = { config.display.interaction.virtualKeyboard = it },
                        ),
                        SettingRow.Toggle(
                            key = "display.interaction.textSelection",
                            label = "Allow selecting text",
                            help = "Off hides the selection handles and the paste menu, which " +
                                "are a way into things a visitor should not reach.",
                            get = { config.display.interaction.textSelection },
                            set = { config.display.interaction.textSelection = it },
                        ),
                        SettingRow.Info(
                            key = "status.physicalKeyboard",
                            label = "Physical keyboard",
                            value = { if (status.hasPhysicalKeyboard) "Connected" else "None connected" },
                        ),
                    ),
                ),
            )

            // Brightness is parsed with toIntOrNull and falls back to -1. That is the value the
            // help text says leaves the device setting alone, so clearing the field or typing
            // "bright" both store -1. Numbers outside 0 to 255 are stored as typed. The two time
            // rows pass wakeAt and sleepAt through get and set unchanged, and show "No schedule"
            // as their empty text. The device-admin and wake-now actions call onEnableDeviceAdmin
            // and onWakeScreen, which both default to no-ops. The allowWake and
            // respectScheduleOnWake toggles are independent fields, and neither setter changes the
            // other.
            add(
                SettingSection(
                    "Screen and power",
                    "A wall panel is on for months, so the settings that matter are the ones " +
                        "deciding when it is not.",
                    listOf(
                        SettingRow.Toggle(
                            key = "display.power.keepScreenOn",
                            label = "Keep the screen on",
                            help = "Off lets the device sleep on its own schedule.",
                            get = { config.display.power.keepScreenOn },
                            set = { config.display.power.keepScreenOn = it },
                        ),
                        SettingRow.Input(
                            key = "display.power.brightness",
                            label = "Brightness (0-255)",
                            help = "-1 leaves the device setting alone.",
                            placeholder = "-1",
                            numeric = true,
                            get = { config.display.power.brightness.toString() },
                            set = { config.display.power.brightness = it.toIntOrNull() ?: -1 },
                        ),
                        SettingRow.Time(
                            key = "display.power.wakeAt",
                            label = "Wake at",
                            help = "The panel turns itself on at this time.",
                            empty = "No schedule",
                            get = { config.display.power.wakeAt },
                            set = { config.display.power.wakeAt = it },
                        ),
                        SettingRow.Time(
                            key = "display.power.sleepAt",
                            label = "Sleep at",
                            help = "The panel blanks itself at this time.",
                            empty = "No schedule",
                            get = { config.display.power.sleepAt },
                            set = { config.display.power.sleepAt = it },
                        ),
                        SettingRow.Toggle(
                            key = "display.power.wakeOnPowerConnect",
                            label = "Wake when power connects",
                            help = "Brings the panel back after a building power cut.",
                            get = { config.display.power.wakeOnPowerConnect },
                            set = { config.display.power.wakeOnPowerConnect = it },
                        ),
                        SettingRow.Action(
                            key = "action.device_admin",
                            label = "Allow this panel to switch its screen off",
                            description = "Without this the panel can only dim at night, not switch " +
                                "off — Android reserves screen-off for device administrators. Only " +
                                "the lock-screen policy is requested.",
                            iconRes = R.drawable.ic_power,
                            invoke = onEnableDeviceAdmin,
                        ),
                        SettingRow.Toggle(
                            key = "display.power.allowWake",
                            label = "Let the panel wake itself",
                            help = "Allows the schedule, a power reconnect, and the wake command " +
                                "to turn the screen on and bring the kiosk to the front.",
                            get = { config.display.power.allowWake },
                            set = { config.display.power.allowWake = it },
                        ),
                        SettingRow.Toggle(
                            key = "display.power.respectScheduleOnWake",
                            label = "Never wake outside the schedule",
                            help = "A wake command between the sleep and wake times is declined. " +
                                "Turn off to bring a panel up out of hours.",
                            get = { config.display.power.respectScheduleOnWake },
                            set = { config.display.power.respectScheduleOnWake = it },
                        ),
                        SettingRow.Action(
                            key = "action.wakeScreen",
                            label = "Wake the screen now",
                            description = "Turns the display on and puts the kiosk in front of it.",
                            iconRes = R.drawable.ic_sun,
                            invoke = onWakeScreen,
                        ),
                    ),
                ),
            )

            // Each pair is a display key and the label used as this section's title. The lookup
            // makes repeat builds idempotent: once an entry has been added, later calls find it by
            // displayKey instead of adding another. A key listed twice in one call also gives one
            // stored entry, because the second pass finds the entry the first pass just added, yet
            // both sections are shown and edit that same object. A stored entry keeps whatever
            // label it was created with, while the section title always uses the label passed in
            // now.
            externalDisplays.forEach { (key, label) ->
                // A display seen for the first time gets default settings stored in the config.
                val display = config.display.externalDisplays.find { it.displayKey == key }
                    ?: ExternalDisplaySettings(key, label)
                        .also { config.display.externalDisplays.add(it) }
                // The row lambdas capture the display object, not a path into the config, so every
                // toggle and input writes straight into the entry held in
                // config.display.externalDisplays. Keys embed the display key, so two screens
                // never share a row key. For example, a display key "d2" gives
                // "externalDisplay.d2.enabled". The URL row is saved even while mirroring is on.
                // Zoom falls back to 100 when the text does not parse, so "" or "1.5" stores 100.
                // The design action passes this display's key to onDesignLayout.
                add(
                    SettingSection(
                        label,
                        "An external screen. It is driven separately from the built-in display.",
                        listOf(
                            SettingRow.Toggle(
                                key = "externalDisplay.$key.enabled",
                                label = "Use this screen",
                                help = "Off leaves it blank.",
                                get = { display.enabled },
                                set = { display.enabled = it },
                            ),
                            SettingRow.Toggle(
                                key = "externalDisplay.$key.mirrorPrimary",
                                label = "Show the same page as the main display",
                                help = "Off lets this screen have a URL of its own.",
                                get = { display.mirrorPrimary },
                                set = { display.mirrorPrimary = it },
                            ),
                            SettingRow.Input(
                                key = "externalDisplay.$key.url",
                                label = "Page for this screen",
                                help = "Used when the mirror switch is off.",
                                placeholder = "https://example.com/board",
                                get = { display.url },
                                set = { display.url = it },
                            ),
                            SettingRow.Action(
                                key = "action.design_layout.$key",
                                label = "Design the layout",
                                description = "Compose this screen from widgets \u2014 a " +
                                    "page, a clock, weather. A layout replaces the " +
                                    "single page above.",
                                iconRes = R.drawable.ic_apps,
                                invoke = { onDesignLayout(key) },
                            ),
                            SettingRow.Input(
                                key = "externalDisplay.$key.zoomPercent",
                                label = "Zoom (percent)",
                                help = "A monitor across a room usually wants more than 100.",
                                placeholder = "100",
                                numeric = true,
                                get = { display.zoomPercent.toString() },
                                set = { display.zoomPercent = it.toIntOrNull() ?: 100 },
                            ),
                        ),
                    ),
                )
            }

            // Screen saver is always added last, after every external-display section, so its
            // place does not depend on how many screens are attached. The timeout input parses the
            // text with toIntOrNull and falls back to 0, not to the placeholder's 5. For example,
            // clearing the field or typing "2.5" stores 0, while "10" stores 10. The enabled
            // toggle and the timeout are separate fields, so switching the saver off keeps the
            // stored timeout.
            add(
                SettingSection(
                    "Screen saver",
                    "What the panel shows when nobody has touched it.",
                    listOf(
                        SettingRow.Toggle(
                            key = "display.screenSaver.enabled",
                            label = "Enable screen saver",
                            get = { config.display.screenSaver.enabled },
                            set = { config.display.screenSaver.enabled = it },
                        ),
                        SettingRow.Input(
                            key = "display.screenSaver.timeoutMinutes",
                            label = "Idle before it starts (minutes)",
                            placeholder = "5",
                            numeric = true,
                            get = { config.display.screenSaver.timeoutMinutes.toString() },
                            set = { config.display.screenSaver.timeoutMinutes = it.toIntOrNull() ?: 0 },
                        ),
                    ),
                ),
            )
        },
    ),

    SettingsTab(
        "Content",
        listOf(
            SettingSection(
                "Web content",
                "What the page inside the kiosk is allowed to do.",
                listOf(
                    SettingRow.Toggle(
                        key = "pageContent.enableJavaScript",
                        label = "JavaScript",
                        help = "Off breaks most modern pages. On is the default for a reason.",
                        get = { config.pageContent.enableJavaScript },
                        set = { config.pageContent.enableJavaScript = it },
                    ),
                    SettingRow.Toggle(
                        key = "pageContent.pageZooming",
                        label = "Pinch to zoom",
                        get = { config.pageContent.pageZooming },
                        set = { config.pageContent.pageZooming = it },
                    ),
                    SettingRow.Toggle(
                        key = "pageContent.preventUploads",
                        label = "Block file uploads",
                        help = "Stops the page opening a file picker, which is a way out of the kiosk.",
                        get = { config.pageContent.preventUploads },
                        set = { config.pageContent.preventUploads = it },
                    ),
                    SettingRow.Toggle(
                        key = "pageContent.ignoreCertificateErrors",
                        label = "Ignore certificate errors",
                        help = "Only for a panel on a closed network with a self-signed certificate.",
                        get = { config.pageContent.ignoreCertificateErrors },
                        set = { config.pageContent.ignoreCertificateErrors = it },
                    ),
                ),
            ),
            SettingSection(
                "Allowed pages",
                "Which URLs this panel may open. Without a list, one link on your page " +
                    "walks a visitor off to the open web and the panel is a browser.",
                listOf(
                    SettingRow.Input(
                        key = "pageContent.allowedUrls",
                        label = "Allowed URLs",
                        help = "One pattern per line. Wildcards are allowed, e.g. a star before " +
                            "a domain to cover its subdomains. Empty means no restriction.",
                        placeholder = "*.example.com",
                        get = { config.pageContent.allowedUrls },
                        set = { config.pageContent.allowedUrls = it },
                    ),
                    SettingRow.Input(
                        key = "pageContent.blockedUrls",
                        label = "Blocked URLs",
                        help = "Checked before the allow list, so it always wins.",
                        get = { config.pageContent.blockedUrls },
                        set = { config.pageContent.blockedUrls = it },
                    ),
                    SettingRow.Toggle(
                        key = "pageContent.redirectBlockedToStart",
                        label = "Send blocked pages home",
                        help = "On returns to the start URL. Off just refuses to navigate.",
                        get = { config.pageContent.redirectBlockedToStart },
                        set = { config.pageContent.redirectBlockedToStart = it },
                    ),
                ),
            ),
            SettingSection(
                "Browser behaviour",
                "How the WebView presents itself and what it may hand to other apps.",
                listOf(
                    SettingRow.Toggle(
                        key = "pageContent.desktopMode",
                        label = "Desktop mode",
                        help = "Send a desktop user agent, for sites that serve a cut-down mobile view.",
                        get = { config.pageContent.desktopMode },
                        set = { config.pageContent.desktopMode = it },
                    ),
                    SettingRow.Toggle(
                        key = "pageContent.allowDownloads",
                        label = "Allow downloads",
                        help = "A download hands the file to another app, which is a way off the panel.",
                        get = { config.pageContent.allowDownloads },
                        set = { config.pageContent.allowDownloads = it },
                    ),
                    SettingRow.Toggle(
                        key = "pageContent.allowPopups",
                        label = "Allow pop-up windows",
                        help = "A pop-up has no toolbar, no URL policy and no way back.",
                        get = { config.pageContent.allowPopups },
                        set = { config.pageContent.allowPopups = it },
                    ),
                    SettingRow.Input(
                        key = "pageContent.customErrorUrl",
                        label = "Custom offline page",
                        help = "Shown instead of the built-in card when content is unreachable.",
                        placeholder = "https://example.com/offline.html",
                        get = { config.pageContent.customErrorUrl },
                        set = { config.pageContent.customErrorUrl = it },
                    ),
                ),
            ),
            SettingSection(
                "Toolbar",
                "The controls that appear when the panel is swiped down.",
                listOf(
                    SettingRow.Toggle(
                        key = "toolbar.alwaysHideToolbar",
                        label = "Always hide the toolbar",
                        get = { config.toolbar.alwaysHideToolbar },
                        set = { config.toolbar.alwaysHideToolbar = it },
                    ),
                    SettingRow.Toggle(
                        key = "toolbar.showToolbarOnSwipeDown",
                        label = "Show it on swipe down",
                        get = { config.toolbar.showToolbarOnSwipeDown },
                        set = { config.toolbar.showToolbarOnSwipeDown = it },
                    ),
                    SettingRow.Toggle(
                        key = "toolbar.browserControls.refreshButton",
                        label = "Refresh button",
                        get = { config.toolbar.browserControls.refreshButton },
                        set = { config.toolbar.browserControls.refreshButton = it },
                    ),
                ),
            ),
        ),
    ),

    SettingsTab(
        "System",
        listOf(
            SettingSection(
                "Lockdown",
                "What the panel hides and what it guards. These are the settings that make " +
                    "it a kiosk rather than a tablet.",
                listOf(
                    SettingRow.Toggle(
                        key = "admin.lockdown.hideStatusBar",
                        label = "Hide the status bar",
                        help = "Also keeps the notification shade out of reach.",
                        get = { config.admin.lockdown.hideStatusBar },
                        set = { config.admin.lockdown.hideStatusBar = it },
                    ),
                    SettingRow.Toggle(
                        key = "admin.lockdown.hideNavigationBar",
                        label = "Hide the navigation bar",
                        help = "Back, home and recents, or the gesture pill.",
                        get = { config.admin.lockdown.hideNavigationBar },
                        set = { config.admin.lockdown.hideNavigationBar = it },
                    ),
                    SettingRow.Toggle(
                        key = "admin.lockdown.requirePinForExit",
                        label = "Require the PIN to leave",
                        help = "Ask for the admin PIN before the app drawer, the launcher picker or the web panel.",
                        get = { config.admin.lockdown.requirePinForExit },
                        set = { config.admin.lockdown.requirePinForExit = it },
                    ),
                    SettingRow.Toggle(
                        key = "admin.lockdown.turnScreenOnWhenLocked",
                        label = "Turn the display on when locked",
                        help = "Lights the panel back up when the device locks or the screen " +
                            "blanks. The sleep schedule still wins, so a panel set to be dark " +
                            "overnight stays dark.",
                        get = { config.admin.lockdown.turnScreenOnWhenLocked },
                        set = { config.admin.lockdown.turnScreenOnWhenLocked = it },
                    ),
                    SettingRow.Toggle(
                        key = "admin.lockdown.showOverLockscreen",
                        label = "Show over the lock screen",
                        help = "Draw on top of the lock screen instead of behind it.",
                        get = { config.admin.lockdown.showOverLockscreen },
                        set = { config.admin.lockdown.showOverLockscreen = it },
                    ),
                    SettingRow.Input(
                        key = "admin.lockdown.revealSeconds",
                        label = "Reveal the bars for (seconds)",
                        help = "How long the bars linger after a deliberate reveal. Android " +
                            "always allows the swipe; this decides how quickly they go back.",
                        placeholder = "5",
                        numeric = true,
                        get = { config.admin.lockdown.revealSeconds.toString() },
                        set = { config.admin.lockdown.revealSeconds = it.toIntOrNull() ?: 5 },
                    ),
                ),
            ),
            SettingSection(
                "Hardware",
                "Restrictions the window and key handling can enforce without device-owner " +
                    "provisioning.",
                listOf(
                    SettingRow.Toggle(
                        key = "admin.lockdown.launchOnBoot",
                        label = "Launch on boot",
                        help = "Brings the panel up after a power cut or an overnight update.",
                        get = { config.admin.lockdown.launchOnBoot },
                        set = { config.admin.lockdown.launchOnBoot = it },
                    ),
                    SettingRow.Toggle(
                        key = "admin.lockdown.restartAfterCrash",
                        label = "Restart after a crash",
                        help = "Relaunch rather than dropping the visitor to the launcher.",
                        get = { config.admin.lockdown.restartAfterCrash },
                        set = { config.admin.lockdown.restartAfterCrash = it },
                    ),
                    SettingRow.Toggle(
                        key = "admin.lockdown.disableVolumeKeys",
                        label = "Disable the volume keys",
                        help = "Stops a passer-by turning a public panel up.",
                        get = { config.admin.lockdown.disableVolumeKeys },
                        set = { config.admin.lockdown.disableVolumeKeys = it },
                    ),
                    SettingRow.Toggle(
                        key = "admin.lockdown.blockScreenshots",
                        label = "Block screenshots",
                        help = "Also hides the panel from the recents thumbnail and screen recording.",
                        get = { config.admin.lockdown.blockScreenshots },
                        set = { config.admin.lockdown.blockScreenshots = it },
                    ),
                ),
            ),
            SettingSection(
                "Access",
                "The PIN guards this screen and every route out of the kiosk.",
                listOf(
                    SettingRow.Input(
                        key = "admin.adminPin",
                        label = "Admin PIN",
                        help = "Four digits.",
                        placeholder = "\u2022\u2022\u2022\u2022",
                        numeric = true,
                        secret = true,
                        limit = 4,
                        get = { config.admin.adminPin.ifEmpty { config.adminPin } },
                        set = {
                            config.admin.adminPin = it
                            config.admin.pinIsDefault = false
                        },
                    ),
                    SettingRow.Input(
                        key = "admin.webUsername",
                        label = "Web panel username",
                        get = { config.admin.webUsername },
                        set = { config.admin.webUsername = it },
                    ),
                    SettingRow.Input(
                        key = "admin.webPassword",
                        label = "Web panel password",
                        help = "Generated for this panel on first run, and shown here because " +
                            "this screen is the only place it can be read. Change it to " +
                            "anything you prefer.",
                        get = { config.admin.webPassword },
                        set = { config.admin.webPassword = it },
                    ),
                ),
            ),
            SettingSection(
                "Device",
                "Actions that hand control to Android. Each one is a way out of the kiosk.",
                listOf(
                    SettingRow.Action(
                        key = "action.remote_management",
                        label = "Remote management",
                        description = "Open the web configuration panel in a browser.",
                        iconRes = R.drawable.ic_globe,
                        invoke = onOpenWebConfig,
                    ),
                    SettingRow.Action(
                        key = "action.app_drawer",
                        label = "App drawer",
                        description = "Launch another installed app.",
                        iconRes = R.drawable.ic_apps,
                        invoke = onOpenAppDrawer,
                    ),
                    SettingRow.Action(
                        key = "action.grant_permissions",
                        label = "Grant permissions",
                        description = "Camera, microphone, location and Bluetooth.",
                        iconRes = R.drawable.ic_shield,
                        invoke = onGrantPermissions,
                    ),
                    SettingRow.Action(
                        key = "action.set_as_home_app",
                        label = "Set as home app",
                        description = "Make this panel the launcher, so Home always returns here.",
                        iconRes = R.drawable.ic_display,
                        invoke = onSetAsHome,
                    ),
                    SettingRow.Action(
                        key = "action.allowed_apps",
                        label = "Allowed apps",
                        description = "Choose which apps appear in the drawer. Nothing is listed " +
                            "until you pick.",
                        iconRes = R.drawable.ic_apps,
                        invoke = onPickAllowedApps,
                    ),
                    SettingRow.Action(
                        key = "action.export_settings",
                        label = "Export settings",
                        description = "Save this configuration as a file, to restore later or " +
                            "clone onto another panel.",
                        iconRes = R.drawable.ic_save,
                        invoke = onExportConfig,
                    ),
                    SettingRow.Action(
                        key = "action.import_settings",
                        label = "Import settings",
                        description = "Replace this configuration from a file.",
                        iconRes = R.drawable.ic_doc,
                        invoke = onImportConfig,
                    ),
                    SettingRow.Action(
                        key = "action.change_launcher",
                        label = "Change launcher",
                        description = "Leave kiosk mode and pick a different home app.",
                        iconRes = R.drawable.ic_exit,
                        destructive = true,
                        invoke = onChangeLauncher,
                    ),
                ),
            ),
        ),
    ),
)
