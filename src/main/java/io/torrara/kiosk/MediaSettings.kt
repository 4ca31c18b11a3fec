/*
 * Gson-mapped settings record with connector and site lists plus integer limits; since every
 * parameter has a default, keys missing from the JSON keep these values.
 */
package io.torrara.kiosk

import com.google.gson.annotations.SerializedName

data class MediaSettings(
    @SerializedName("connectors") var connectors: MutableList<StorageConnector> = mutableListOf(),
    @SerializedName("sites") var sites: MutableList<HostedSite> = mutableListOf(),
    @SerializedName("cacheBudgetMb") var cacheBudgetMb: Int = 2048,
    @SerializedName("streamAboveMb") var streamAboveMb: Int = 512,
    @SerializedName("revalidateHours") var revalidateHours: Int = 24,
    @SerializedName("downloadKbps") var downloadKbps: Int = 0,
)
