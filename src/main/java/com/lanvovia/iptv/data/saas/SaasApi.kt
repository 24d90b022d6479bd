/*
 * Declares the SaaS login POST, sending the request object as its body.
 */
package com.lanvovia.iptv.data.saas

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface SaasApi {
    @POST("api/app-login.php")
    suspend fun login(@Body req: SaasLoginRequest): Response<SaasLoginResponse>
}
