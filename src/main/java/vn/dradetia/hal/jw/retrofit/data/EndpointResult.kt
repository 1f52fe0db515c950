/*
 * Gson-mapped payload inside EndpointResponse, holding an ip and two domain strings.
 */
package vn.dradetia.hal.jw.retrofit.data

import com.google.gson.annotations.SerializedName

data class EndpointResult(
    @SerializedName("ip")
    public val ip: String,
    @SerializedName("domain")
    public val domain: String,
    @SerializedName("domain2")
    public val domain2: String
)
