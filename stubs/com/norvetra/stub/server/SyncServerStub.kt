/*
 * Stand-in for the app's sync server, which can't be had. One in-memory HTTP server (the JDK's
 * HttpServer, bound to 127.0.0.1) that does the work of every endpoint the app calls: the song
 * library with its files, setlists, bands, the live state, feedback and sign-in.
 *
 * - Every /api call but sign-in and feedback needs an API key it was started with (X-API-Key) or
 *   a session from sign-in (the better-auth.session_token cookie); each key or user has its own
 *   library.
 * - Writes stamp lastModified with the server's clock; GET ?since=N lists what changed after N,
 *   deletions included. A write whose lastModified is older than the stored copy gets 409.
 * - Sign-in is a plain stand-in, no real auth service: accounts live in memory and a session is
 *   a random token. A band's invite token is its id.
 *
 * On its own: see README, "Stand-ins".
 */
package com.norvetra.stub.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

class SyncServerStub(private val apiKeys: Set<String>, port: Int = 0) {

    private class Reply(val status: Int, val body: ByteArray = ByteArray(0), val type: String = "application/json",
                        val cookie: String? = null)

    private class Failure(val status: Int, message: String) : Exception(message)

    private class User(val id: String, val name: String, val email: String, val password: String)

    private class Library {
        val songs = LinkedHashMap<String, JsonObject>()
        val files = HashMap<String, ByteArray>()
        val setlists = LinkedHashMap<String, JsonObject>()
    }

    private class Band(val id: String, val name: String, val type: String, val createdAt: Long) {
        /** Member (key or user) to role and join time. */
        val members = LinkedHashMap<String, Pair<String, Long>>()
    }

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val users = HashMap<String, User>()
    private val sessions = HashMap<String, User>()
    private val libraries = HashMap<String, Library>()
    private val bands = LinkedHashMap<String, Band>()
    private val liveStates = HashMap<String, JsonObject>()
    private val feedback = ArrayList<JsonObject>()
    private var clock = 0L

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    fun start(): SyncServerStub {
        server.createContext("/") { exchange -> answer(exchange) }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val reply = try {
            synchronized(this) { route(exchange) }
        } catch (e: Failure) {
            error(e.status, e.message ?: "")
        } catch (e: Exception) {
            error(400, e.message ?: e.javaClass.simpleName)
        }
        exchange.responseHeaders.add("Content-Type", reply.type)
        reply.cookie?.let { exchange.responseHeaders.add("Set-Cookie", "better-auth.session_token=$it; Path=/; HttpOnly") }
        exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        exchange.responseBody.use { it.write(reply.body) }
    }

    private fun route(exchange: HttpExchange): Reply {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path.trimEnd('/')
        val body = exchange.requestBody.readBytes()
        when ("$method $path") {
            "POST /api/auth/sign-up/email" -> return signUp(json(body))
            "POST /api/auth/sign-in/email" -> return signIn(json(body))
            "POST /api/auth/sign-in/social" -> return signInSocial(json(body))
            "POST /api/auth/sign-out" -> {
                val token = sessionToken(exchange) ?: throw Failure(401, "No session")
                sessions.remove(token) ?: throw Failure(401, "Unknown session")
                return ok(buildJsonObject { put("success", true) })
            }
            "POST /api/feedback" -> {
                val entry = json(body)
                if (entry.text("text").isNullOrBlank()) throw Failure(400, "text is required")
                feedback.add(entry)
                return Reply(201, buildJsonObject { put("id", feedback.size) }.bytes())
            }
        }
        val caller = caller(exchange)
        val library = libraries.getOrPut(caller) { Library() }
        val parts = path.removePrefix("/api/").split('/')
        val id = parts.getOrNull(1)
        return when {
            method == "PUT" && path == "/api/live-state" -> {
                liveStates[caller] = json(body)
                Reply(204)
            }
            parts[0] == "songs" -> songs(exchange, method, id, parts.getOrNull(2), body, library)
            parts[0] == "setlists" && parts.size <= 2 -> items(exchange, method, id, body, library.setlists)
            method == "GET" && path == "/api/users/me/bands" ->
                ok(JsonArray(bands.values.filter { caller in it.members }.map { bandJson(it, caller) }))
            method == "POST" && path == "/api/bands" -> createBand(json(body), caller)
            method == "POST" && id == "join" && parts.size == 3 -> {
                val band = bands[parts[2]] ?: throw Failure(404, "No band for this invite")
                band.members.putIfAbsent(caller, "member" to tick())
                ok(bandJson(band, caller))
            }
            method == "GET" && parts[0] == "bands" && parts.size == 2 -> {
                val band = bands[id] ?: throw Failure(404, "No such band")
                if (caller !in band.members) throw Failure(403, "Not a member of this band")
                ok(buildJsonObject {
                    put("id", band.id); put("name", band.name); put("tier", "free")
                    put("memberCount", band.members.size)
                })
            }
            else -> throw Failure(404, "No route for $method $path")
        }
    }

    private fun songs(exchange: HttpExchange, method: String, id: String?, sub: String?, body: ByteArray, library: Library): Reply {
        // hasFile tells whether this server holds the song's file, whatever the client sent.
        val view = { song: JsonObject -> JsonObject(song + ("hasFile" to JsonPrimitive(song.text("id") in library.files))) }
        return when {
            method == "POST" && id == "upload" && sub == null -> {
                val parts = multipart(exchange, body)
                val saved = store(library.songs, json(parts["metadata"] ?: throw Failure(400, "metadata part is required")))
                parts["file"]?.let { library.files[saved.text("id")!!] = it }
                Reply(200, view(saved).bytes())
            }
            method == "GET" && sub == "file" ->
                Reply(200, library.files[id] ?: throw Failure(404, "No file for song $id"), "application/octet-stream")
            sub != null -> throw Failure(404, "No route for $method ${exchange.requestURI.path}")
            else -> {
                if (method == "DELETE") library.files.remove(id)
                items(exchange, method, id, body, library.songs, view)
            }
        }
    }

    /** Songs and setlists alike: list, create, get, replace and delete by id. */
    private fun items(exchange: HttpExchange, method: String, id: String?, body: ByteArray, items: MutableMap<String, JsonObject>,
                      view: (JsonObject) -> JsonObject = { it }): Reply =
        when {
            method == "GET" && id == null -> {
                val since = exchange.requestURI.query?.split('&')?.firstOrNull { it.startsWith("since=") }
                    ?.substringAfter('=')?.toLong() ?: Long.MIN_VALUE
                ok(JsonArray(items.values.filter { (it.number("lastModified") ?: 0) > since }.map(view)))
            }
            method == "POST" && id == null -> ok(view(store(items, json(body))))
            method == "GET" -> ok(view(items[id] ?: throw Failure(404, "No item $id")))
            method == "PUT" -> ok(view(store(items, JsonObject(json(body) + ("id" to JsonPrimitive(id))))))
            method == "DELETE" -> {
                // A deleted item stays as a tombstone, so ?since= hands the deletion on to other devices.
                val item = items[id]
                if (item != null && item.number("deletedAt") == null) {
                    val now = tick()
                    items[id!!] = JsonObject(item + mapOf("deletedAt" to JsonPrimitive(now), "lastModified" to JsonPrimitive(now)))
                }
                Reply(204)
            }
            else -> throw Failure(405, "$method not allowed here")
        }

    /**
     * Creates or replaces an item, unless the stored copy is newer than the one sent (409).
     */
    private fun store(items: MutableMap<String, JsonObject>, item: JsonObject): JsonObject {
        val id = item.text("id") ?: throw Failure(400, "id is required")
        val stored = items[id]
        if (stored != null && (stored.number("lastModified") ?: 0) > (item.number("lastModified") ?: 0)) {
            throw Failure(409, "The server has a newer version of $id")
        }
        val saved = JsonObject(item + ("lastModified" to JsonPrimitive(tick())))
        items[id] = saved
        return saved
    }

    private fun createBand(request: JsonObject, caller: String): Reply {
        val name = request.text("name")?.takeIf { it.isNotBlank() } ?: throw Failure(400, "name is required")
        val band = Band(UUID.randomUUID().toString(), name, request.text("type") ?: "band", tick())
        band.members[caller] = "owner" to band.createdAt
        bands[band.id] = band
        return Reply(201, bandJson(band, caller).bytes())
    }

    private fun bandJson(band: Band, caller: String) = buildJsonObject {
        val (role, joinedAt) = band.members.getValue(caller)
        put("id", band.id); put("name", band.name); put("type", band.type); put("tier", "free")
        put("role", role); put("joinedAt", joinedAt); put("createdAt", band.createdAt)
    }

    private fun signUp(request: JsonObject): Reply {
        val email = request.text("email")?.takeIf { it.isNotBlank() } ?: throw Failure(400, "email is required")
        // Any non-blank password is accepted here, whereas better-auth by default refuses a
        // password shorter than eight characters.
        val password = request.text("password")?.takeIf { it.isNotBlank() } ?: throw Failure(400, "password is required")
        if (email in users) throw Failure(409, "Account already exists")
        // A missing name becomes an empty string here, whereas better-auth's email sign-up
        // requires a name in the request body.
        val user = User(UUID.randomUUID().toString(), request.text("name") ?: "", email, password)
        users[email] = user
        return session(user)
    }

    private fun signIn(request: JsonObject): Reply {
        val user = users[request.text("email")]
        if (user == null || user.password != request.text("password")) throw Failure(401, "Invalid email or password")
        return session(user)
    }

    private fun signInSocial(request: JsonObject): Reply {
        val idToken = request.text("idToken")?.takeIf { it.isNotBlank() } ?: throw Failure(400, "idToken is required")
        val key = "${request.text("provider") ?: "social"}:$idToken"
        return session(users.getOrPut(key) { User(UUID.randomUUID().toString(), "", "", "") })
    }

    private fun session(user: User): Reply {
        val token = UUID.randomUUID().toString().replace("-", "")
        // A session here lasts until sign-out or until the server stops, whereas better-auth
        // sessions expire, after seven days by default.
        sessions[token] = user
        val body = buildJsonObject {
            put("token", token)
            put("user", buildJsonObject { put("id", user.id); put("name", user.name); put("email", user.email) })
        }
        return Reply(200, body.bytes(), cookie = token)
    }

    /** The key or user the request speaks for; 401 when it carries neither a known key nor a session. */
    private fun caller(exchange: HttpExchange): String {
        exchange.requestHeaders.getFirst("X-API-Key")?.let { key ->
            if (key in apiKeys) return "key:$key"
            throw Failure(401, "Invalid API key")
        }
        val user = sessionToken(exchange)?.let { sessions[it] } ?: throw Failure(401, "Not signed in")
        return "user:${user.id}"
    }

    private fun sessionToken(exchange: HttpExchange): String? =
        exchange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }.map { it.trim() }
            .firstOrNull { it.startsWith("better-auth.session_token=") || it.startsWith("__Secure-better-auth.session_token=") }
            ?.substringAfter('=')

    /** The parts of a multipart/form-data body by name. */
    private fun multipart(exchange: HttpExchange, body: ByteArray): Map<String, ByteArray> {
        val boundary = exchange.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")
            ?.trim('"')?.takeIf { it.isNotEmpty() } ?: throw Failure(400, "multipart boundary missing")
        val delimiter = "--$boundary".toByteArray()
        val parts = HashMap<String, ByteArray>()
        var start = indexOf(body, delimiter, 0)
        while (start >= 0) {
            val headersStart = start + delimiter.size + 2
            val next = indexOf(body, delimiter, headersStart)
            if (next < 0) break
            val headersEnd = indexOf(body, "\r\n\r\n".toByteArray(), headersStart)
            val headers = String(body, headersStart, headersEnd - headersStart)
            val name = Regex("name=\"?([^\";\r\n]+)").find(headers)?.groupValues?.get(1)
            if (name != null) parts[name] = body.copyOfRange(headersEnd + 4, next - 2)
            start = next
        }
        return parts
    }

    private fun indexOf(data: ByteArray, target: ByteArray, from: Int): Int {
        for (i in from..data.size - target.size) {
            if ((target.indices).all { data[i + it] == target[it] }) return i
        }
        return -1
    }

    private fun tick(): Long {
        clock = maxOf(System.currentTimeMillis(), clock + 1)
        return clock
    }

    private fun json(body: ByteArray): JsonObject = Json.parseToJsonElement(body.decodeToString()).jsonObject
    private fun JsonElement.bytes() = toString().toByteArray()
    private fun ok(element: JsonElement) = Reply(200, element.bytes())
    private fun error(status: Int, message: String) = Reply(status, buildJsonObject { put("message", message) }.bytes())
    private fun JsonObject.text(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull
    private fun JsonObject.number(key: String) = (this[key] as? JsonPrimitive)?.longOrNull
}

/** Starts the stand-in on its own: arguments are the API key to accept (a new one if absent) and the port. */
fun main(args: Array<String>) {
    val key = args.getOrNull(0) ?: UUID.randomUUID().toString()
    val server = SyncServerStub(setOf(key), args.getOrNull(1)?.toInt() ?: 0).start()
    println("Sync server stand-in on ${server.url} (API key: $key)")
}
