/*
 * Gson-mapped reply to the endpoint lookup, with a result code, a nested EndpointResult and a
 * message that may be null.
 */
package vn.dradetia.hal.jw.retrofit.data

import com.google.gson.annotations.SerializedName

data class EndpointResponse(
    @SerializedName("resultCode")
    public val resultCode: String,
    @SerializedName("result")
    public val result: EndpointResult,
    @SerializedName("message")
    public val message: String?
)
