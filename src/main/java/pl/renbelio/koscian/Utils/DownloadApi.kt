/*
 * Retrofit endpoint that fetches a file from a URL given at call time, with the body streamed
 * rather than buffered.
 */
package pl.renbelio.koscian.Utils

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Streaming
import retrofit2.http.Url

interface DownloadApi {
    @GET
    @Streaming
    fun downloadFileWithDynamicUrlSync(@Url fileUrl: String): Call<ResponseBody>
}
