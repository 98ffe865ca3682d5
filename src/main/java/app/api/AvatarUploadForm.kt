package app.api

import io.ktor.client.request.forms.FormBuilder
import io.ktor.http.HeadersBuilder
import io.ktor.http.HttpHeaders
import io.ktor.http.encodeURLPathPart
import java.io.File

/** Multipart file upload. */
internal class AvatarUploadForm(private val file: File) : (FormBuilder) -> Unit {
    override fun invoke(formData: FormBuilder) {
        val file_bytes = file.readBytes()
        // Headers of the "picture" part: content type and the encoded file name
        val header_picture = HeadersBuilder()
        header_picture.append(HttpHeaders.ContentType, "image/*")
        header_picture.append(HttpHeaders.ContentDisposition, "filename=\"${file.name.encodeURLPathPart()}\"")
        formData.append(
            "picture",
            file_bytes,
            header_picture.build()
        )
    }
}
