/*
 * Stand-in for the app's backend server, which can't be had here: a small working server on
 * localhost (the JDK's HttpServer) that serves exactly the endpoints the app calls, written from the
 * client code. Sign-in codes go to an outbox file, the stand-in for e-mail. Media come from a seed
 * folder (seed.json plus the files it names) and from uploads; hashes are the SHA3-256 of the bytes.
 * Tests and the start may make a path answer a given status with fail().
 */
package stubs

import com.fendedex.backup.library.LibraryTimeline
import com.fendedex.backup.library.MediaItem
import com.fendedex.backup.library.MediaKind
import com.fendedex.backup.library.Person
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class Backend(seedDir: File?, val outbox: File) : AutoCloseable {
    /** One stored item: its wire form, its bytes, a poster for videos, and its seed data. */
    private class Item(
        val media: MediaItem,
        val bytes: ByteArray,
        val poster: ByteArray?,
        val description: String,
        val faces: List<Pair<String, List<Double>>>,
        var deleted: Boolean = false,
    )

    private class Code(val code: String, val expiresAt: Long, var tries: Int = 0)
    private class Upload(val sha3: String, val key: String, val keyMd5: String, var bytes: ByteArray? = null)

    private val json = Json { ignoreUnknownKeys = true }
    private val random = SecureRandom()
    private val items = LinkedHashMap<String, Item>()
    private val people = ArrayList<Person>()
    private val codes = HashMap<String, Code>()
    private val requests = HashMap<String, ArrayDeque<Long>>()
    private val tokens = HashMap<String, String>()
    private val uploads = HashMap<String, Upload>()
    private val failures = HashMap<String, Int>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** Whether search data exists; without it /api/search answers hasVectors false. */
    var searchData = true
    /** How many hashes a person's media lists at most. */
    var personMediaCap = 100

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        seedDir?.let(::seed)
        server.createContext("/") { exchange -> handle(exchange) }
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    override fun close() = server.stop(0)

    /** Makes requests for [path] (every path under it when it ends with '/') answer [status]; null ends that. */
    @Synchronized
    fun fail(path: String, status: Int?) {
        if (status == null) failures.remove(path) else failures[path] = status
    }

    /** The last code written to the outbox for [email], as a user would read it there. */
    fun lastCode(email: String): String? =
        outbox.takeIf { it.exists() }?.readLines()?.lastOrNull { it.startsWith("$email ") }?.substringAfterLast(' ')

    /** Adds an item to the library, as the seed and confirmed uploads do; returns its hash. */
    @Synchronized
    fun add(
        bytes: ByteArray,
        filename: String,
        dateTaken: String?,
        kind: MediaKind = MediaKind.PHOTO,
        poster: ByteArray? = null,
        durationSeconds: Double? = null,
        playable: Boolean = false,
        description: String = "",
        faces: List<Pair<String, List<Double>>> = emptyList(),
    ): String {
        val hash = sha3(bytes)
        val media = MediaItem(
            hash = hash, kind = kind, dateTaken = dateTaken, durationSeconds = durationSeconds,
            originalFilename = filename, playableVideo = playable,
        )
        items[hash] = Item(media, bytes, poster, description, faces)
        return hash
    }

    /** Takes an item out of the library. */
    @Synchronized
    fun delete(hash: String) {
        items[hash]?.deleted = true
    }

    /** The live sign-in tokens. */
    @Synchronized
    fun tokens(): Set<String> = tokens.keys.toSet()

    /** The live (not deleted) hashes. */
    @Synchronized
    fun hashes(): List<String> = live().map { it.media.hash }

    private fun seed(dir: File) {
        val root = json.parseToJsonElement(File(dir, "seed.json").readText()).jsonObject
        searchData = root["searchData"]?.jsonPrimitive?.booleanOrNull ?: true
        root["people"]?.jsonArray?.forEach { p ->
            val o = p.jsonObject
            people += Person(
                personId = o.str("personId")!!, faceCount = 0, samplePhotoHash = "", sampleBox = emptyList(),
                name = o.str("name"), hidden = o["hidden"]?.jsonPrimitive?.booleanOrNull ?: false,
            )
        }
        root["items"]?.jsonArray?.forEach { e ->
            val o = e.jsonObject
            val faces = o["faces"]?.jsonArray?.map { f ->
                f.jsonObject.str("personId")!! to f.jsonObject["box"]!!.jsonArray.map { it.jsonPrimitive.doubleOrNull ?: 0.0 }
            }.orEmpty()
            add(
                bytes = File(dir, o.str("file")!!).readBytes(),
                filename = o.str("file")!!,
                dateTaken = o.str("dateTaken"),
                kind = if (o.str("kind") == "video") MediaKind.VIDEO else MediaKind.PHOTO,
                poster = o.str("poster")?.let { File(dir, it).readBytes() },
                durationSeconds = o["durationSeconds"]?.jsonPrimitive?.doubleOrNull,
                playable = o["playable"]?.jsonPrimitive?.booleanOrNull ?: false,
                description = o.str("description").orEmpty(),
                faces = faces,
            )
        }
    }

    private fun handle(exchange: HttpExchange) {
        val (status, type, body) = try {
            synchronized(this) { route(exchange) }
        } catch (e: Exception) {
            Triple(400, "text/plain", (e.message ?: "bad request").toByteArray())
        }
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, if (status == 204) -1 else body.size.toLong())
        if (status != 204) exchange.responseBody.use { it.write(body) }
        exchange.close()
    }

    private fun route(x: HttpExchange): Triple<Int, String, ByteArray> {
        val path = x.requestURI.rawPath
        val query = x.requestURI.rawQuery.orEmpty().split('&').filter { it.contains('=') }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val input = x.requestBody.readBytes()
        failures.entries.firstOrNull { path == it.key || (it.key.endsWith("/") && path.startsWith(it.key)) }?.let { return text(it.value, "injected failure") }
        val method = x.requestMethod

        // Signed-out calls and the presigned PUT.
        when {
            method == "POST" && path == "/api/auth/request" -> return requestCode(body(input).str("email").orEmpty())
            method == "POST" && path == "/api/auth/verify" -> return verify(body(input))
            method == "PUT" && path.startsWith("/upload/") -> return put(path.removePrefix("/upload/"), x, input)
        }

        val token = x.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val email = tokens[token] ?: return text(401, "unauthorized")
        val segments = path.removePrefix("/").split('/')
        return when {
            method == "POST" && path == "/api/auth/logout" -> { tokens.remove(token); text(204, "") }
            method == "POST" && path == "/api/auth/handoff" -> ok(buildJsonObject { put("code", newCode()) })
            method == "GET" && path == "/api/me" -> ok(buildJsonObject { put("email", email) })
            method == "DELETE" && path == "/api/me" -> { tokens.values.removeAll { it == email }; text(204, "") }
            method == "GET" && path == "/api/media/timeline" -> ok(json.encodeToJsonElement(LibraryTimeline.serializer(), timeline()))
            method == "GET" && path == "/api/media" -> listMedia(query)
            method == "POST" && path == "/api/media/by-hashes" -> byHashes(body(input))
            method == "POST" && path == "/api/media/mark-delete" -> {
                body(input)["hashes"]!!.jsonArray.forEach { items[it.jsonPrimitive.content]?.deleted = true }
                text(204, "")
            }
            method == "GET" && segments.size == 4 && segments[1] == "blobs" -> blob(segments[2], segments[3])
            method == "GET" && path == "/api/search" -> search(query["q"].orEmpty())
            method == "GET" && path == "/api/people" -> peopleList(query["limit"] == "all")
            method == "GET" && segments.size == 4 && segments[1] == "people" && segments[3] == "media" ->
                personMedia(URLDecoder.decode(segments[2], "UTF-8"))
            method == "POST" && path == "/api/native/upload/request" -> uploadRequest(body(input))
            method == "POST" && path == "/api/native/upload/confirm" -> uploadConfirm(body(input))
            else -> text(404, "not found")
        }
    }

    private fun requestCode(email: String): Triple<Int, String, ByteArray> {
        if (!Regex("""^[^@\s]+@[^@\s]+\.[^@\s]+$""").matches(email)) return text(400, "bad email")
        val now = System.currentTimeMillis()
        val recent = requests.getOrPut(email) { ArrayDeque() }
        recent.removeAll { now - it > RATE_WINDOW_MS }
        if (recent.size >= MAX_REQUESTS) return text(429, "too many requests")
        recent.addLast(now)
        val code = newCode()
        codes[email] = Code(code, now + CODE_TTL_MS)
        // The stand-in for sending mail: one line per code in the outbox file.
        outbox.appendText("$email $code\n")
        return ok(buildJsonObject { put("sent", true) })
    }

    private fun verify(body: JsonObject): Triple<Int, String, ByteArray> {
        val email = body.str("email").orEmpty()
        val pending = codes[email] ?: return text(400, "no code")
        if (pending.tries >= MAX_TRIES) return text(429, "too many tries")
        if (System.currentTimeMillis() > pending.expiresAt) return text(400, "expired")
        if (body.str("code") != pending.code) {
            pending.tries++
            return text(400, "wrong code")
        }
        codes.remove(email)
        val token = hex(ByteArray(24).also(random::nextBytes))
        tokens[token] = email
        return ok(buildJsonObject { put("token", token); put("expires_at", System.currentTimeMillis() / 1000 + 30 * 86400) })
    }

    private fun live(): List<Item> = items.values.filter { !it.deleted }
        .sortedWith(compareByDescending<Item> { it.media.dateTaken.orEmpty() }.thenBy { it.media.hash })

    private fun monthOf(item: Item): String = item.media.dateTaken?.take(7) ?: UNDATED

    private fun timeline(): LibraryTimeline {
        val byMonth = live().groupBy(::monthOf)
        val months = byMonth.filterKeys { it != UNDATED }.toSortedMap(reverseOrder())
            .map { (month, list) -> LibraryTimeline.Month(month, list.size, list.first().media.hash) }
        val undated = byMonth[UNDATED]?.let { LibraryTimeline.Undated(it.size, it.first().media.hash) }
        return LibraryTimeline(live().size, months, undated)
    }

    private fun listMedia(query: Map<String, String>): Triple<Int, String, ByteArray> {
        val month = query["month"]
        val all = live().filter { month == null || monthOf(it) == month }
        val offset = query["offset"]?.toInt() ?: 0
        val limit = query["limit"]?.toInt() ?: 100
        return ok(buildJsonObject {
            putJsonArray("rows") { all.drop(offset).take(limit).forEach { add(media(it)) } }
            put("total", all.size)
        })
    }

    private fun byHashes(body: JsonObject): Triple<Int, String, ByteArray> {
        val wanted = body["hashes"]!!.jsonArray.map { it.jsonPrimitive.content }
        return ok(buildJsonObject {
            putJsonArray("rows") { wanted.mapNotNull { h -> items[h]?.takeIf { !it.deleted } }.forEach { add(media(it)) } }
        })
    }

    private fun blob(hash: String, variant: String): Triple<Int, String, ByteArray> {
        val item = items[hash] ?: return text(404, "no blob")
        val image = variant.startsWith("thumb_") || (variant == "full" && item.media.kind == MediaKind.VIDEO)
        val bytes = if (image) item.poster ?: item.bytes else item.bytes
        val name = if (image && item.poster != null) "poster.png" else item.media.originalFilename
        return Triple(200, mimeOf(name), bytes)
    }

    private fun search(q: String): Triple<Int, String, ByteArray> {
        if (!searchData) return ok(buildJsonObject { putJsonArray("results") {}; put("hasVectors", false) })
        val words = q.lowercase().split(Regex("[^a-z0-9]+")).filter { it.length > 1 }
        val ranked = live().map { item ->
            val text = (item.media.originalFilename + " " + item.description).lowercase()
            item to words.count { text.contains(it) }
        }.filter { it.second > 0 }.sortedByDescending { it.second }
        return ok(buildJsonObject {
            putJsonArray("results") { ranked.forEach { (item, _) -> add(buildJsonObject { put("hash", item.media.hash) }) } }
            put("hasVectors", true)
        })
    }

    private fun peopleList(all: Boolean): Triple<Int, String, ByteArray> {
        val listed = people.filter { all || (it.name != null && !it.hidden) }.mapNotNull { person ->
            val withFaces = live().filter { item -> item.faces.any { it.first == person.personId } }
            val sample = withFaces.firstOrNull() ?: return@mapNotNull null
            person.copy(
                faceCount = withFaces.size, samplePhotoHash = sample.media.hash,
                sampleBox = sample.faces.first { it.first == person.personId }.second,
            )
        }
        return ok(buildJsonObject {
            putJsonArray("people") { listed.forEach { add(json.encodeToJsonElement(Person.serializer(), it)) } }
        })
    }

    private fun personMedia(personId: String): Triple<Int, String, ByteArray> {
        val hashes = live().filter { item -> item.faces.any { it.first == personId } }.map { it.media.hash }
        return ok(buildJsonObject {
            putJsonArray("hashes") { hashes.take(personMediaCap).forEach { add(JsonPrimitive(it)) } }
            put("capped", hashes.size > personMediaCap)
        })
    }

    private fun uploadRequest(body: JsonObject): Triple<Int, String, ByteArray> {
        val sha3 = body.str("sha3") ?: return text(400, "no sha3")
        if (items[sha3]?.deleted == false) return ok(buildJsonObject { put("status", "duplicate") })
        val key = Base64.getEncoder().encodeToString(ByteArray(32).also(random::nextBytes))
        val keyMd5 = Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(Base64.getDecoder().decode(key)))
        val id = hex(ByteArray(12).also(random::nextBytes))
        uploads[id] = Upload(sha3, key, keyMd5)
        return ok(buildJsonObject {
            put("status", "ok")
            put("upload_url", "$url/upload/$id")
            put("ssec", buildJsonObject { put("algorithm", "AES256"); put("key", key); put("keyMd5", keyMd5) })
        })
    }

    /**
     * The upload path's id is the only part of the URL this handler checks; S3 also checks a
     * presigned URL's signature and expiry, and refuses the request once the URL has expired.
     */
    private fun put(id: String, x: HttpExchange, bytes: ByteArray): Triple<Int, String, ByteArray> {
        val upload = uploads[id] ?: return text(404, "no such upload")
        val headers = x.requestHeaders
        if (headers.getFirst("x-amz-server-side-encryption-customer-algorithm") != "AES256" ||
            headers.getFirst("x-amz-server-side-encryption-customer-key") != upload.key ||
            headers.getFirst("x-amz-server-side-encryption-customer-key-md5") != upload.keyMd5
        ) return text(400, "SSE-C headers missing or wrong")
        if (sha3(bytes) != upload.sha3) return text(400, "content does not match sha3")
        // The bytes are kept exactly as sent, and the key serves only for the header comparison
        // above. S3 with SSE-C instead encrypts the object with that key and asks for the same key
        // headers again on every GET.
        upload.bytes = bytes
        return text(200, "")
    }

    private fun uploadConfirm(body: JsonObject): Triple<Int, String, ByteArray> {
        val sha3 = body.str("sha3")
        val upload = uploads.values.firstOrNull { it.sha3 == sha3 && it.bytes != null } ?: return text(400, "nothing uploaded")
        val mime = body.str("mime").orEmpty()
        add(
            bytes = upload.bytes!!, filename = body.str("filename").orEmpty(), dateTaken = body.str("creation_date"),
            kind = if (mime.startsWith("video/")) MediaKind.VIDEO else MediaKind.PHOTO,
        )
        uploads.values.remove(upload)
        return ok(buildJsonObject { put("ok", true) })
    }

    private fun media(item: Item): JsonElement = json.encodeToJsonElement(MediaItem.serializer(), item.media)
    private fun body(input: ByteArray): JsonObject = json.parseToJsonElement(input.decodeToString()).jsonObject
    private fun JsonObject.str(key: String): String? = this[key]?.jsonPrimitive?.contentOrNull
    private fun ok(body: JsonElement) = Triple(200, "application/json", body.toString().toByteArray())
    private fun text(status: Int, body: String) = Triple(status, "text/plain", body.toByteArray())
    private fun newCode(): String = (100000 + random.nextInt(900000)).toString()
    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
    private fun sha3(bytes: ByteArray) = hex(MessageDigest.getInstance("SHA3-256").digest(bytes))
    private fun mimeOf(name: String) = when (name.substringAfterLast('.').lowercase()) {
        "png" -> "image/png"
        "jpg", "jpeg" -> "image/jpeg"
        "mp4" -> "video/mp4"
        else -> "application/octet-stream"
    }

    private companion object {
        const val UNDATED = "undated"
        const val CODE_TTL_MS = 10 * 60_000L
        const val RATE_WINDOW_MS = 10 * 60_000L
        const val MAX_REQUESTS = 5
        const val MAX_TRIES = 5
    }
}
