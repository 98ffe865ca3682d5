package app.api

import java.io.File
import o7.b_2
import o7.l_2
import o7.o_2
import r8.j_2

/** Multipart file upload. */
internal class AvatarUploadForm(private val file: File) : (k7.a_2) -> Unit {
    override fun invoke(formData: k7.a_2) {
        val file_bytes = j_2.d(file)
        // Headers of the "picture" part: content type and the encoded file name
        val header_picture = l_2()
        header_picture.f(o_2.a.i(), "image/*")
        header_picture.f(o_2.a.f(), "filename=\"${b_2.q(file.name)}\"")
        formData.a(
            "picture",
            file_bytes,
            header_picture.p()
        )
    }
}
