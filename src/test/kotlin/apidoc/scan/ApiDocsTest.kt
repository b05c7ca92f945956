package apidoc.scan

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText

class ApiDocsTest {
    @TempDir
    lateinit var folder: Path

    private fun write(path: String, text: String) = folder.resolve(path).also { it.parent.createDirectories() }.writeText(text.trimIndent())

    @Test
    fun documentHoldsTheEndpointsOfEveryFramework() {
        write("api/app.py", """
            from flask import Flask
            app = Flask(__name__)

            @app.get("/health")
            def health():
                return "ok"
        """)
        write("web/server.js", """
            const express = require("express")
            const app = express()
            app.post("/orders", (req, res) => res.send("ok"))
        """)
        write("node_modules/lib/index.js", """
            const express = require("express")
            express().get("/hidden", (req, res) => res.send("no"))
        """)
        val result = ApiDocs().document(folder, "Shop", "2.0.0")
        @Suppress("UNCHECKED_CAST")
        val paths = result.document["paths"] as Map<String, Map<String, Any?>>
        assertEquals(mapOf("/health" to setOf("get"), "/orders" to setOf("post")), paths.mapValues { it.value.keys })
        assertEquals(setOf("flask", "express"), result.endpoints.map { it.framework }.toSet())
    }
}
