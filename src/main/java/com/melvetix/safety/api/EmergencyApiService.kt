/*
 * Declares the Retrofit endpoints for location updates, triggering, audio upload, active-emergency
 * lookup, cancellation and responding, and builds a client for them. create() gives Retrofit an
 * OkHttp client with body-level logging and 30-second timeouts, plus a Gson converter, so request
 * bodies are sent as JSON and replies are parsed into maps or EmergencyDataResponse. The suspend
 * calls return Response, so callers check the HTTP status themselves. respondToEmergency instead
 * returns a Call, which must be enqueued or executed.
 */
package com.melvetix.safety.api

import com.melvetix.safety.BuildConfig
import com.melvetix.safety.api.models.LocationUpdateRequest
import com.melvetix.safety.receivers.EmergencyResponse
import java.util.concurrent.TimeUnit
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.Call

interface EmergencyApiService {
    
    @POST("emergency/location/update")
    suspend fun updateLocation(
        @Body request: LocationUpdateRequest
    ): Response<Map<String, Any>>
    
    @POST("emergency/trigger")
    suspend fun triggerEmergency(
        @Body request: EmergencyRequest
    ): Response<Map<String, Any>>
    
    @Multipart
    @POST("emergency/audio/upload")
    suspend fun uploadAudio(
        @Part("alertId") alertId: Long?,
        @Part audio: MultipartBody.Part
    ): Response<Map<String, Any>>
    
    @GET("emergency/active/{userId}")
    suspend fun getActiveEmergencies(
        @Path("userId") userId: Long
    ): Response<EmergencyDataResponse>
    
    /**
     * All three arguments travel as URL query parameters rather than in a body, even though the
     * method is POST.
     */
    @POST("emergency/cancel")
    suspend fun cancelEmergency(
        @Query("logId") logId: Long,
        @Query("reason") reason: String,
        @Query("userId") userId: Long
    ): Response<Map<String, Any>>
    
    @POST("emergency/respond")
    fun respondToEmergency(@Body response: EmergencyResponse): Call<Map<String, Any>>
    
    companion object {
        // Retrofit requires the trailing slash; every relative path below resolves under api/.
        // The system property safety.api.url points the app at another server.
        private val BASE_URL get() = System.getProperty("safety.api.url") ?: "${BuildConfig.BASE_URL}/"
        
        fun create(): EmergencyApiService {
            val logging = HttpLoggingInterceptor()
            logging.level = HttpLoggingInterceptor.Level.BODY
            
            val client = OkHttpClient.Builder()
                .addInterceptor(logging)
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build()
            
            val retrofit = Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
            
            return retrofit.create(EmergencyApiService::class.java)
        }
    }
}
