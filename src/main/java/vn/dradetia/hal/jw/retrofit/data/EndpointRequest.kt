/*
 * Gson-mapped request body holding a code and a type for the endpoint lookup.
 */
package vn.dradetia.hal.jw.retrofit.data

import com.google.gson.annotations.SerializedName

data class EndpointRequest(
    @SerializedName("code")
    public val code: String,
    @SerializedName("type")
    public val type: String
)
