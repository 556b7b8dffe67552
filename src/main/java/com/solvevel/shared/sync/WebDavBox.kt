/*
 * Reads, writes, deletes and lists vault files in a per-account folder on a WebDAV server, under a
 * fixed root collection. config builds a (folder URL, user, password) triple from SettingsStore
 * and secure storage unless the caller passes one, and each public call returns null, false or
 * empty when no triple can be built. get, put and delete use HttpURLConnection, while MKCOL and
 * PROPFIND go through httpRaw, a hand-written HTTP/1.1 client over a plain or TLS socket, whose
 * reply is parsed by readHttpResponse and decodeBody. Names are pulled from PROPFIND XML with the
 * HREF regex rather than an XML parser.
 */
package com.solvevel.shared.sync

import com.solvevel.shared.crypto.b64Encode
import com.solvevel.shared.state.SettingsStore
import com.solvevel.shared.storage.secureGet

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.zip.GZIPInputStream
import java.util.zip.InflaterInputStream

import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket

/**
 * WebDAV 保险箱文件夹。账号取自 SettingsStore，口令从安全存储取。
 * Each account gets its own folder under the PasswordManager root;
 * switching account = point sync at that account's folder.
 * Paths passed to get/put/delete/list are relative to the configured folder URL.
 */
object WebDavBox {
    /**
     * Root collection name: baseUrl appends it once, and listAccounts skips an entry with this
     * name.
     */
    const val ROOT_FOLDER = "PasswordManager"

    /** URL-encode one path segment (Chinese / spaces) WebDAV-safely
     *  (URLEncoder is form-style: space -> '+' which WebDAV treats literally, so
     *  map it to %20). Encode = PUT/PROPFIND hit the URL the server
     *  really has, e.g. a Chinese account folder "移课" -> %E7%A7%BB%E8%AF%BE. */
    private fun encSeg(s: String): String =
        URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    /**
     * Encodes each slash-separated segment on its own so the slashes stay literal, e.g. "a b/c" ->
     * "a%20b/c"; an empty path gives "", so the request URL ends in a bare slash.
     */
    private fun encPath(p: String): String =
        p.split('/').joinToString("/") { encSeg(it) }

    fun baseUrl(userUrl: String): String {
        val s = userUrl.trim().trimEnd('/')
        if (s.isEmpty()) return s
        if (s.endsWith("/$ROOT_FOLDER", ignoreCase = true)) return s
        return "$s/$ROOT_FOLDER"
    }

    /**
     * Uses the stored account folder, or the one accountFolderOf derives from the account name
     * when that is blank.
     */
    fun fullUrl(userUrl: String): String =
        folderUrl(userUrl, SettingsStore.current.accountFolder.ifBlank { accountFolderOf(SettingsStore.current.accountName) })

    /** /PasswordManager/<account> folder URL, from the user's server URL.
     *  When an account is on a different WebDAV, folder can target that server. */
    fun folderUrl(userUrl: String, folder: String): String {
        val base = baseUrl(userUrl)
        if (base.isEmpty()) return base
        // An empty folder targets the root itself, which is where listAccounts looks for the
        // legacy vault file.
        return if (folder.isEmpty()) base else "$base/${encSeg(folder)}"
    }

    /**
     * A caller-supplied triple is returned as is, skipping the sync-enabled, cleartext and
     * password checks below; null from the saved settings means sync is off or incomplete, blocked
     * as http, or has no stored password.
     */
    fun config(cfg: Triple<String, String, String>? = null): Triple<String, String, String>? {
        if (cfg != null) return cfg
        val s = SettingsStore.current
        if (!s.syncEnabled || s.webdavUrl.isBlank() || s.webdavUser.isBlank()) return null
        // http（cleartext）只有在用户明确允许时才接
        if (s.webdavUrl.startsWith("http://") && !s.allowInsecureWebdav) return null
        // The password is read only after the settings checks pass, so secure storage is not
        // touched when sync is ruled out.
        val pass = secureGet("webdav_pass") ?: return null
        if (pass.isBlank()) return null
        return Triple(fullUrl(s.webdavUrl), s.webdavUser, pass)
    }

    /** 当前配置是 http（cleartext）且用户没有允许不安全连接。 */
    fun insecureBlocked(): Boolean =
        SettingsStore.current.webdavUrl.startsWith("http://") && !SettingsStore.current.allowInsecureWebdav

    /**
     * Runs the full config path, including a secure storage read, on each call.
     */
    fun isConfigured(): Boolean = config(null) != null

    /**
     * HTTP Basic credentials: base64 of "user:password", sent on every request.
     */
    private fun auth(c: Triple<String, String, String>): String =
        "Basic " + b64Encode("${c.second}:${c.third}".encodeToByteArray())

    /**
     * Returns the body text, or null when unconfigured, when the connection is not HTTP, or on
     * 404/403; any other non-2xx status throws, so callers can tell a missing file from a failed
     * request.
     */
    fun get(path: String, cfg: Triple<String, String, String>? = null): String? {
        val c = config(cfg) ?: return null
        val url = URL(c.first + "/" + encPath(path))
        val conn = url.openConnection() as? HttpURLConnection ?: return null
        conn.requestMethod = "GET"
        conn.setRequestProperty("Authorization", auth(c))
        conn.connectTimeout = 15000
        conn.readTimeout = 30000
        try {
            val code = conn.responseCode
            if (code == 404 || code == 403) return null
            // Real auth failure vs file absent — distinguishable so login shows it.
            if (code == 401) throw Exception("网盘账号或密码不对（HTTP 401）")
            if (code !in 200..299) throw Exception("${conn.responseCode}")
            // Kotlin's bufferedReader defaults to UTF-8.
            return conn.inputStream.bufferedReader().readText()
        } finally {
            conn.disconnect()
        }
    }

    /** PUT; on failure creates the missing collections and tries once more. */
    fun put(path: String, body: String, cfg: Triple<String, String, String>? = null): Boolean {
        val c = config(cfg) ?: return false
        // The first PUT assumes the collections exist; only a failure triggers MKCOL of the parent
        // and one retry, e.g. "a/b/v.json" -> mkcol("a/b").
        if (tryPut(c, path, body)) return true
        if (!mkcol(pathDir(path), cfg)) return false
        return tryPut(c, path, body)
    }

    /**
     * Best effort: the status code and any exception are discarded, and the caller gets no result.
     */
    fun delete(path: String, cfg: Triple<String, String, String>? = null) {
        val c = config(cfg) ?: return
        runCatching {
            val conn = URL(c.first + "/" + encPath(path)).openConnection() as HttpURLConnection
            conn.requestMethod = "DELETE"
            conn.setRequestProperty("Authorization", auth(c))
            conn.connectTimeout = 10000
            conn.readTimeout = 10000
            // Reading responseCode is what actually sends the request.
            conn.responseCode
            conn.disconnect()
        }
    }

    /**
     * Everything before the last slash; a bare file name yields "", so mkcol only creates the
     * folder URL's own path.
     */
    private fun pathDir(path: String): String = path.substringBeforeLast('/', "")

    private fun tryPut(c: Triple<String, String, String>, path: String, body: String): Boolean {
        val conn = URL(c.first + "/" + encPath(path)).openConnection() as HttpURLConnection
        conn.requestMethod = "PUT"
        conn.doOutput = true
        conn.setRequestProperty("Authorization", auth(c))
        conn.setRequestProperty("Content-Type", "application/octet-stream")
        conn.connectTimeout = 15000
        conn.readTimeout = 30000
        return try {
            // Any I/O exception becomes false, letting put fall back to mkcol.
            conn.outputStream.use { it.write(body.encodeToByteArray()) }
            conn.responseCode in 200..299
        } catch (e: Exception) {
            false
        } finally {
            conn.disconnect()
        }
    }

    /** Creates every collection along the folder URL path plus dir, one segment at a time. */
    private fun mkcol(dir: String, cfg: Triple<String, String, String>? = null): Boolean {
        val c = config(cfg) ?: return false
        val uri = runCatching { URL(c.first) }.getOrNull() ?: return false
        // URL.port is -1 when the URL names no port, so the default port is left implicit.
        var built = if (uri.port > 0) "${uri.protocol}://${uri.host}:${uri.port}" else "${uri.protocol}://${uri.host}"
        // The folder URL's path is already encoded by folderUrl; only dir is encoded here, and
        // empty segments from doubled slashes are dropped.
        for (seg in "${uri.path}/${encPath(dir)}".split('/').filter { it.isNotBlank() }) {
            built += "/$seg"
            val code = runCatching {
                httpRaw("MKCOL", built, mapOf("Authorization" to auth(c))).first
            }.getOrDefault(-1)
            // 200 and 201 mean created, 405 is what a server answers for an existing collection;
            // anything else, including -1 from an exception, stops the walk.
            if (code != 201 && code != 405 && code != 200) return false
        }
        return true
    }

    /**
     * 列出目录下的文件名（不含子目录与目录自身）。目录不存在时返回 emptyList()，
     * 其余失败抛异常交给上层显示。
     */
    fun list(dir: String, cfg: Triple<String, String, String>? = null): List<String> {
        val c = config(cfg) ?: return emptyList()
        // A blank dir sends no request.
        if (dir.isBlank()) return emptyList()
        val (code, xml) = propfind("${c.first}/${encPath(dir)}", c)
        // 404 and 409 both count as an absent folder.
        if (code == 404 || code == 409) return emptyList() // not found
        if (code == 401) throw Exception("网盘账号或密码不对（HTTP 401）")
        if (code == 405 || code == 501) {
            throw Exception("这个 WebDAV 服务不支持列目录（PROPFIND $code")
        }
        if (code !in 200..299) throw Exception("$code")
        return hrefsOf(xml, dir)
    }

    /** 发一次 PROPFIND（Depth: 1）：先带 XML 报文发，失败时不带 body 再试一次。 */
    private fun propfind(url: String, c: Triple<String, String, String>): Pair<Int, String> {
        val auth = auth(c)
        // The body asks only for length and modification time. Only an exception (connect, TLS,
        // I/O) triggers the bodyless retry, not an error status; a PROPFIND without a body is
        // treated as allprop by WebDAV.
        val withBody = runCatching {
            httpRaw(
                method = "PROPFIND",
                url = url,
                headers = mapOf(
                    "Authorization" to auth,
                    "Depth" to "1",
                    "Content-Type" to "application/xml; charset=utf-8",
                ),
                body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><d:propfind xmlns:d=\"DAV:\">" +
                    "<d:prop><d:getcontentlength/><d:getlastmodified/></d:prop></d:propfind>").encodeToByteArray(),
            )
        }
        val result = if (withBody.isFailure) {
            // 不带 body 再试一次
            runCatching {
                httpRaw("PROPFIND", url, mapOf("Authorization" to auth, "Depth" to "1"))
            }
        } else withBody
        val r = result.getOrNull()
        if (r != null) return r
        val e = result.exceptionOrNull()
        // After both attempts fail, the cause's class name and message are folded into a plain
        // Exception for display.
        throw Exception("${e?.javaClass?.simpleName ?: "?"} ${e?.message ?: ""}")
    }

    /** Every per-account folder under PasswordManager/.
     *  Throws when the server can't be listed — otherwise a failure would render
     *  as a blank account list.
     *  cfg: probe another server's account folders without touching saved config. */
    fun listAccounts(
        cfg: Triple<String, String, String>? = null,
    ): List<Pair<String, String>>? {
        // null means not configured, which differs from an empty list.
        val c = config(cfg) ?: return null
        val base = cfg?.first ?: SettingsStore.current.webdavUrl
        // Lists the root with Depth 1 and a trailing slash. Each child folder becomes a (label,
        // folder) pair with the same name; the legacy vault file adds a pair with an empty folder,
        // which folderUrl maps to the root itself.
        val (code, xml) = propfind(baseUrl(base) + "/", c)
        if (code == 401) throw Exception("网盘账号或密码不对（HTTP 401）")
        // 缺失的根目录（404/409）= 空列表；405/501 表示服务器不支持 PROPFIND，
        // 不能当成"列表为空"吞掉。
        if (code == 409) return emptyList()
        if (code == 405 || code == 501) throw Exception("这个 WebDAV 服务不支持列目录（PROPFIND $code")
        if (code == 404) return emptyList()
        if (code !in 200..299) throw Exception("$code")
        val (files, dirs) = scanDir(xml)
        val result = mutableListOf<Pair<String, String>>()
        for (dir in dirs) {
            // The root's own entry ends in /PasswordManager/ and decodes to this name, so it is
            // skipped.
            if (dir == ROOT_FOLDER) continue
            result.add(dir to dir)
        }
        if (LEGACY_VAULT_FILE in files) result.add(LEGACY_ACCOUNT_LABEL to "")
        return result
    }

    /** PROPFIND 响应里每个 href 的末段名（已 URL 解码），分成 (文件, 目录)。 */
    private fun scanDir(xml: String): Pair<List<String>, List<String>> {
        val files = mutableListOf<String>()
        val dirs = mutableListOf<String>()
        for (m in HREF.findAll(xml)) {
            var href = m.groupValues[1]
            // strip query string
            val q = href.indexOf('?')
            if (q >= 0) href = href.substring(0, q)
            val isDir = href.endsWith("/")
            if (isDir) href = href.trimEnd('/')
            val name = href.substringAfterLast('/')
            val decoded =
                runCatching { URLDecoder.decode(name, "UTF-8") }.getOrDefault(name)
            if (decoded.isBlank()) continue // 根目录自身，或者损坏的 href
            if (isDir) dirs.add(decoded) else files.add(decoded)
        }
        return files to dirs
    }

    /** dir 下的文件名：跳过目录项（以 / 结尾）与和 dir 同名的项。 */
    private fun hrefsOf(xml: String, dir: String): List<String> {
        val names = mutableListOf<String>()
        for (m in HREF.findAll(xml)) {
            var href = m.groupValues[1]
            val q = href.indexOf('?')
            if (q >= 0) href = href.substring(0, q)
            if (href.endsWith("/")) continue // 目录项
            val name = href.substringAfterLast('/')
            val decoded =
                runCatching { URLDecoder.decode(name, "UTF-8") }.getOrDefault(name)
            // The folder's own entry usually ends in a slash and is dropped above; this catches a
            // bare entry whose last segment equals the whole dir string.
            if (decoded.isBlank() || decoded == dir) continue
            names.add(decoded)
        }
        return names
    }

    /** 简单 HTTP/1.1 客户端 → (status, body)，支持 gzip / deflate 自动解。 */
    private fun httpRaw(method: String, url: String, headers: Map<String, String>, body: ByteArray = ByteArray(0)): Pair<Int, String> {
        val u = URL(url)
        val host = u.host
        val https = u.protocol.equals("https", true)
        val port = if (u.port > 0) u.port else if (https) 443 else 80
        // URL.path keeps its percent-encoding, so the encoded segments reach the server unchanged.
        val path = u.path.ifBlank { "/" } + (if (u.query != null && u.query.isNotBlank()) "?" + u.query else "")
        val reqBuilder = StringBuilder()
        reqBuilder.append("$method $path HTTP/1.1\r\nHost: $host:$port\r\n")
        for ((k, v) in headers) reqBuilder.append("$k: $v\r\n")
        reqBuilder.append("Content-Length: ").append(body.size).append("\r\nConnection: close\r\n\r\n")
        val plainSocket = Socket()
        // 15 s connect timeout; soTimeout then limits each read to 30 s.
        plainSocket.connect(InetSocketAddress(host, port), 15000)
        plainSocket.soTimeout = 30000
        val rawSocket = if (https) {
            try {
                val sslContext = SSLContext.getInstance("TLS")
                // Null managers select the default key and trust managers.
                sslContext.init(null, null, null) // 系统默认信任链
                // Layers TLS over the connected socket; autoClose true means closing the TLS
                // socket also closes the plain one, and host is passed for SNI and certificate
                // checks.
                val sock = sslContext.socketFactory.createSocket(plainSocket, host, port, true) as SSLSocket
                val sp = sock.sslParameters
                // SSLSocket does not check the certificate host name on its own; this turns that
                // check on.
                sp.endpointIdentificationAlgorithm = "HTTPS"
                sock.sslParameters = sp
                sock.startHandshake() // 显式握手
                sock
            } catch (e: Exception) {
                // The plain socket is closed here because the use block below is never reached.
                runCatching { plainSocket.close() }
                throw e
            }
        } else plainSocket
        rawSocket.use { socket ->
            val out = socket.getOutputStream()
            out.write(reqBuilder.toString().encodeToByteArray())
            if (body.isNotEmpty()) out.write(body)
            out.flush()
            return readHttpResponse(socket.getInputStream())
        }
    }

    /** 把 gzip/deflate 响应 body 还原成文本；其余按 UTF-8 原样读。 */
    private fun decodeBody(raw: ByteArray, encoding: String): String {
        // Substring match, so "x-gzip" counts as gzip. The constructors read the stream header, so
        // a bad header falls back to raw UTF-8, but an error during readBytes propagates.
        val stream: InflaterInputStream? = when {
            encoding.contains("gzip") ->
                runCatching { GZIPInputStream(ByteArrayInputStream(raw)) }.getOrNull()
            encoding.contains("deflate") ->
                runCatching { InflaterInputStream(ByteArrayInputStream(raw)) }.getOrNull()
            else -> null
        }
        if (stream == null) return raw.toString(Charsets.UTF_8)
        return stream.use { it.readBytes().toString(Charsets.UTF_8) }
    }

    /** 从 socket 读一个 HTTP/1.1 响应：状态行 + header + body（CL/chunked）。 */
    private fun readHttpResponse(inp: InputStream): Pair<Int, String> {
        // "HTTP/1.1 207 Multi-Status" -> 207; a missing or unparsable status gives -1, which
        // callers treat as non-2xx.
        val status = readLineAscii(inp).orEmpty()
        val code = status.split(' ').getOrNull(1)?.toIntOrNull() ?: -1
        val hdrs = HashMap<String, String>()
        while (true) {
            val line = readLineAscii(inp) ?: break
            if (line.isEmpty()) break
            val idx = line.indexOf(':')
            // Names are lowercased; a repeated header keeps its last value.
            if (idx > 0) hdrs[line.substring(0, idx).trim().lowercase()] = line.substring(idx + 1).trim()
        }
        // Chunked encoding takes priority over Content-Length.
        val out = if (hdrs["transfer-encoding"]?.lowercase()?.contains("chunked") == true) {
            readChunked(inp)
        } else {
            val buf = ByteArrayOutputStream()
            val b = ByteArray(8192)
            val cl = hdrs["content-length"]?.toIntOrNull()
            if (cl != null) {
                var left = cl
                while (left > 0) {
                    // Reads no more than the bytes left; an early EOF keeps what arrived.
                    val n = inp.read(b, 0, minOf(left, b.size))
                    if (n < 0) break
                    buf.write(b, 0, n)
                    left -= n
                }
            } else {
                // With no length, reads until the server closes, which Connection: close provides.
                while (true) {
                    val n = inp.read(b)
                    if (n < 0) break
                    buf.write(b, 0, n)
                }
            }
            buf
        }
        val body = if (out.size() == 0) ByteArray(0) else out.toByteArray()
        return code to decodeBody(body, hdrs["content-encoding"]?.lowercase().orEmpty())
    }

    /**
     * Each size line is hex, e.g. "1a" -> 26 bytes; a line that does not parse, such as one with a
     * ";ext" suffix, ends the read with what was collected. Size 0 ends the body, and trailers are
     * left unread.
     */
    private fun readChunked(inp: InputStream): ByteArrayOutputStream {
        val out = ByteArrayOutputStream()
        val b = ByteArray(8192)
        while (true) {
            val line = readLineAscii(inp).orEmpty()
            val sz = line.trim().toIntOrNull(16) ?: return out
            if (sz <= 0) break
            var left = sz
            while (left > 0) {
                val n = inp.read(b, 0, minOf(left, b.size))
                if (n < 0) break
                out.write(b, 0, n)
                left -= n
            }
            readLineAscii(inp) // chunk 后 CRLF
        }
        return out
    }

    /**
     * Reads one byte at a time so no body bytes past the line are consumed; each byte maps
     * straight to a char, CR is dropped wherever it appears, and null comes back only at EOF with
     * nothing read. Lines longer than 4096 chars are returned in parts.
     */
    private fun readLineAscii(inp: InputStream): String? {
        val sb = StringBuilder(64)
        while (true) {
            val r = inp.read()
            if (r < 0) return if (sb.isEmpty()) null else sb.toString()
            val c = r.toChar()
            if (c == '\n') return sb.toString()
            if (c != '\r') sb.append(c)
            if (sb.length > 4096) { // 防御
                return sb.toString()
            }
        }
    }

    /**
     * Matches an href element with or without a namespace prefix and captures its trimmed text;
     * XML entities such as &amp; are not unescaped.
     */
    private val HREF = Regex(
        "<(?:[a-z0-9_-]+:)?href[^>]*>\\s*([^<]*?)\\s*</(?:[a-z0-9_-]+:)?href>",
        RegexOption.IGNORE_CASE,
    )
}
