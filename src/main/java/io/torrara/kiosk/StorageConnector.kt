package io.torrara.kiosk

import com.google.gson.annotations.SerializedName

/**
 * A remote storage source, serialized with Gson.
 */
data class StorageConnector(
    @SerializedName("id")
    var id: String = "",

    @SerializedName("name")
    var name: String = "",

    @SerializedName("type")
    var type: String = "webdav",

    @SerializedName("url")
    var url: String = "",

    @SerializedName("username")
    var username: String = "",

    @SerializedName("password")
    var password: String = "",

    @SerializedName("basePath")
    var basePath: String = "/",

    @SerializedName("pollMinutes")
    var pollMinutes: Int = 15,

    @SerializedName("enabled")
    var enabled: Boolean = true,

    @SerializedName("port")
    var port: Int = 0,

    @SerializedName("region")
    var region: String = "",

    @SerializedName("bucket")
    var bucket: String = "",

    @SerializedName("pathStyle")
    var pathStyle: Boolean = false,

    @SerializedName("hostKey")
    var hostKey: String = "",

    @SerializedName("privateKey")
    var privateKey: String = ""
)
