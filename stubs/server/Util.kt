package stubs.server

import com.squareup.moshi.Moshi
import java.io.ByteArrayOutputStream
import java.net.URLDecoder
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** An error answered as `{"meta":{"ok":false,"error":message}}` with the given HTTP status. */
internal class ApiError(val code: Int, message: String) : Exception(message)

internal fun reject(code: Int, message: String): Nothing = throw ApiError(code, message)

internal object Json {
    private val any = Moshi.Builder().build().adapter(Any::class.java)
    fun write(value: Any?): String = any.toJson(value)
    /**
     * Malformed or non-JSON text gives null here, where Moshi's own fromJson throws, so callers
     * such as the websocket command handler and Jwt.claims test for null instead of catching.
     */
    fun read(text: String): Any? = try { any.fromJson(text) } catch (e: Exception) { null }
}

/** A JSON object; `null` values are left out when written. */
internal fun obj(vararg pairs: Pair<String, Any?>): MutableMap<String, Any?> = linkedMapOf(*pairs)

internal fun now() = System.currentTimeMillis() / 1000

internal fun dateText(ts: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(ts * 1000))

private val random = SecureRandom()
internal fun randomText(n: Int): String = (1..n).map { "abcdefghijkmnpqrstuvwxyz23456789"[random.nextInt(32)] }.joinToString("")
internal fun randomDigits(n: Int): String = (1..n).map { '0' + random.nextInt(10) }.joinToString("")

internal fun parseForm(body: String): Map<String, String> = body.split('&').filter { it.isNotEmpty() }.associate {
    URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
}

/** The first part of a multipart/form-data body that has a filename: (filename, bytes). */
internal fun multipartFile(contentType: String, body: ByteArray): Pair<String, ByteArray>? {
    val boundary = contentType.substringAfter("boundary=", "").trim('"').ifEmpty { return null }
    val delim = "--$boundary".toByteArray()
    var pos = indexOf(body, delim, 0)
    while (pos >= 0) {
        val headStart = pos + delim.size + 2
        val headEnd = indexOf(body, "\r\n\r\n".toByteArray(), headStart)
        if (headEnd < 0) return null
        val next = indexOf(body, "\r\n--$boundary".toByteArray(), headEnd + 4)
        if (next < 0) return null
        val head = String(body, headStart, headEnd - headStart)
        val name = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
        if (name != null) return name to body.copyOfRange(headEnd + 4, next)
        pos = next + 2
    }
    return null
}

private fun indexOf(hay: ByteArray, needle: ByteArray, from: Int): Int {
    outer@ for (i in from..hay.size - needle.size) {
        for (j in needle.indices) if (hay[i + j] != needle[j]) continue@outer
        return i
    }
    return -1
}

/** HS256 JSON Web Tokens with an `exp` claim in seconds. */
internal class Jwt(secret: ByteArray) {
    private val key = SecretKeySpec(secret, "HmacSHA256")
    private val enc = Base64.getUrlEncoder().withoutPadding()

    private fun sign(data: String) = enc.encodeToString(Mac.getInstance("HmacSHA256").apply { init(key) }.doFinal(data.toByteArray()))

    fun issue(claims: Map<String, Any?>): String {
        val body = enc.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." + enc.encodeToString(Json.write(claims).toByteArray())
        return body + "." + sign(body)
    }

    /** The claims of a well-signed token, expired or not; null otherwise. */
    fun claims(token: String): Map<*, *>? {
        val parts = token.split('.')
        if (parts.size != 3 || sign(parts[0] + "." + parts[1]) != parts[2]) return null
        return try { Json.read(String(Base64.getUrlDecoder().decode(parts[1]))) as? Map<*, *> } catch (e: Exception) { null }
    }
}

/** A solid-colour PNG, written by hand so no imaging library is needed. */
internal fun solidPng(size: Int, rgb: Int): ByteArray {
    fun chunk(out: ByteArrayOutputStream, type: String, data: ByteArray) {
        val len = data.size
        out.write(byteArrayOf((len ushr 24).toByte(), (len ushr 16).toByte(), (len ushr 8).toByte(), len.toByte()))
        val crc = CRC32().apply { update(type.toByteArray()); update(data) }.value.toInt()
        out.write(type.toByteArray()); out.write(data)
        out.write(byteArrayOf((crc ushr 24).toByte(), (crc ushr 16).toByte(), (crc ushr 8).toByte(), crc.toByte()))
    }
    val raw = ByteArrayOutputStream()
    repeat(size) { raw.write(0); repeat(size) { raw.write(rgb shr 16 and 255); raw.write(rgb shr 8 and 255); raw.write(rgb and 255) } }
    val pixels = ByteArrayOutputStream().also { DeflaterOutputStream(it).use { d -> d.write(raw.toByteArray()) } }
    val s = byteArrayOf(0, 0, (size shr 8).toByte(), size.toByte())
    return ByteArrayOutputStream().apply {
        write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        chunk(this, "IHDR", s + s + byteArrayOf(8, 2, 0, 0, 0))
        chunk(this, "IDAT", pixels.toByteArray())
        chunk(this, "IEND", ByteArray(0))
    }.toByteArray()
}

/** Every case-insensitive match of [query] in [text] wrapped in `<em>…</em>`, or null when there is none. */
internal fun highlight(text: String?, query: String): String? {
    if (text == null || query.isBlank() || !text.contains(query, true)) return null
    return Regex(Regex.escape(query), RegexOption.IGNORE_CASE).replace(text) { "<em>${it.value}</em>" }
}
