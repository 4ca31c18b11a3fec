/*
 * Holds proof-recording switches and two retention counts as a Gson-mapped data class, with each
 * default applying whenever its key is missing from the JSON.
 */
package io.torrara.kiosk

import com.google.gson.annotations.SerializedName

data class ProofSettings(
    @SerializedName("enabled") var enabled: Boolean = true,
    @SerializedName("recordItems") var recordItems: Boolean = true,
    @SerializedName("keepEventsDays") var keepEventsDays: Int = 30,
    @SerializedName("keepSummaryDays") var keepSummaryDays: Int = 400
)
