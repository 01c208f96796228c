/*
 * Downloads a release file for the self-updater into a local file.
 */
package works.merc.keryx.app.data.remote

import io.ktor.client.HttpClient
import io.ktor.client.request.prepareGet
import io.ktor.http.isSuccess
import java.io.File
import kotlin.coroutines.cancellation.CancellationException
import works.merc.keryx.app.core.Result
import works.merc.keryx.app.core.UpdateException
import works.merc.keryx.app.core.UpdateStage
import works.merc.keryx.app.data.cloud.writeBodyToFile
import works.merc.keryx.app.platform.FileIO

/** Downloads release files over [http]. */
class UpdateDownloader(private val http: HttpClient) {
    /**
     * Streams [url] into [destPath], replacing an earlier file; a body longer than [maxBytes] fails
     * and leaves no file behind.
     */
    suspend fun download(url: String, destPath: String, maxBytes: Long): Result<Unit> =
        try {
            File(destPath).parentFile?.mkdirs()
            http.prepareGet(url).execute { response ->
                if (response.status.isSuccess()) {
                    response.writeBodyToFile(destPath, maxBytes)
                    Result.Ok(Unit)
                } else {
                    Result.Err(UpdateException(UpdateStage.DOWNLOAD, "HTTP ${response.status.value}"))
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FileIO.delete(destPath)
            Result.Err(UpdateException(UpdateStage.DOWNLOAD, e.message ?: e.toString()))
        }
}
