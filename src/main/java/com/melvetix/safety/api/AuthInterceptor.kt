/*
 * Adds a JSON Content-Type header to each outgoing request, and a Bearer Authorization header when
 * a stored API token exists, before passing the request down the chain.
 */
package com.melvetix.safety.api

import android.content.Context
import com.melvetix.safety.utils.PreferenceHelper
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class AuthInterceptor(private val context: Context) : Interceptor {
    
    private val preferenceHelper = PreferenceHelper(context)
    
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        
        val token = preferenceHelper.getApiToken()
        
        val requestBuilder = originalRequest.newBuilder()
            .addHeader("Content-Type", "application/json")
            
        // With a null or empty token, the request goes out without any Authorization header.
        if (!token.isNullOrEmpty()) {
            requestBuilder.addHeader("Authorization", "Bearer $token")
        }
        
        val request = requestBuilder.build()
        
        return chain.proceed(request)
    }
}
