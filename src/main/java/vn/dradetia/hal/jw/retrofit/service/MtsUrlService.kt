/*
 * Retrofit interface that posts an EndpointRequest as the body to /client/endpoint and hands back
 * an unexecuted Call for the EndpointResponse.
 */
package vn.dradetia.hal.jw.retrofit.service

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

import vn.dradetia.hal.jw.retrofit.data.EndpointRequest
import vn.dradetia.hal.jw.retrofit.data.EndpointResponse

interface MtsUrlService {
    /**
     * The leading slash makes Retrofit resolve this path from the base URL's host root, dropping
     * any path in the base URL.
     */
    @POST("/client/endpoint")
    fun getEndpoint(@Body request: EndpointRequest): Call<EndpointResponse>
}
