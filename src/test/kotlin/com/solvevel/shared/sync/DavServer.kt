package com.solvevel.shared.sync

import jakarta.servlet.http.HttpServletResponse
import org.apache.catalina.authenticator.BasicAuthenticator
import org.apache.catalina.connector.Connector
import org.apache.catalina.realm.GenericPrincipal
import org.apache.catalina.realm.RealmBase
import org.apache.catalina.servlets.WebdavServlet
import org.apache.catalina.startup.Tomcat
import org.apache.tomcat.util.descriptor.web.LoginConfig
import org.apache.tomcat.util.descriptor.web.SecurityCollection
import org.apache.tomcat.util.descriptor.web.SecurityConstraint
import java.io.File
import java.nio.file.Files
import java.security.Principal

/**
 * A real WebDAV server on loopback for the sync tests: Tomcat's WebdavServlet (readonly=false) over a temp
 * folder, HTTP Basic auth with one user, on a free port. [url] is what a user types into the settings
 * (a folder on the server, like most WebDAV services give).
 */
class DavServer(val user: String = "dav-user", val pass: String = "dav-pass-1") : AutoCloseable {
    val root: File = Files.createTempDirectory("dav").toFile()
    private val tomcat = Tomcat()
    private val connector = Connector()

    init {
        File(root, "dav").mkdirs()
        tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString())
        connector.port = 0
        connector.setProperty("address", "127.0.0.1")
        tomcat.connector = connector
        val ctx = tomcat.addContext("", root.absolutePath)
        Tomcat.addServlet(ctx, "dav", WebdavServlet()).apply {
            addInitParameter("readonly", "false")
            addInitParameter("listings", "true")
            loadOnStartup = 1
        }
        ctx.addServletMappingDecoded("/*", "dav")
        ctx.realm = object : RealmBase() {
            override fun getPassword(username: String?): String? = if (username == user) pass else null
            override fun getPrincipal(username: String?): Principal = GenericPrincipal(username, listOf("dav"))
        }
        ctx.loginConfig = LoginConfig().apply { authMethod = "BASIC"; realmName = "dav" }
        ctx.addSecurityRole("dav")
        ctx.addConstraint(SecurityConstraint().apply {
            addAuthRole("dav")
            addCollection(SecurityCollection().apply { addPattern("/*") })
        })
        ctx.pipeline.addValve(BasicAuthenticator())
        tomcat.start()
    }

    val url: String get() = "http://127.0.0.1:${connector.localPort}/dav"

    /** The server-side folder of one account. */
    fun accountDir(code: String) = File(root, "dav/${WebDavBox.ROOT_FOLDER}/$code")

    override fun close() {
        tomcat.stop(); tomcat.destroy()
        root.deleteRecursively()
    }
}
