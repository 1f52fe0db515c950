/*
 * Gson-mapped record of an id and a url, with createdAt and updateAt kept as unparsed strings; the
 * second JSON key is spelled updateAt.
 */
package vn.dradetia.hal.jw.retrofit.data

import com.google.gson.annotations.SerializedName

data class MtsUrl(
    @SerializedName("id")
    val id: Int,
    @SerializedName("url")
    val url: String,
    @SerializedName("createdAt")
    val createdAt: String,
    @SerializedName("updateAt")
    val updateAt: String
)
