/*
 * Checks end to end that scanning a project on disk finds routes across frameworks and folds them
 * into one OpenAPI document. Each test writes its sources into a fresh temporary folder first.
 */
package apidoc.scan

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class ApiDocsTest {
    @TempDir
    lateinit var folder: Path

    @Test
    fun documentHoldsTheEndpointsOfEveryFramework() {
        // The Express route under node_modules must be skipped, so only /health and /orders reach
        // the document.
        writeProject(
            folder,
            "api/app.py" to """
                from flask import Flask
                app = Flask(__name__)

                @app.get("/health")
                def health():
                    return "ok"
            """,
            "web/server.js" to """
                const express = require("express")
                const app = express()
                app.post("/orders", (req, res) => res.send("ok"))
            """,
            "node_modules/lib/index.js" to """
                const express = require("express")
                express().get("/hidden", (req, res) => res.send("no"))
            """,
        )
        val result = ApiDocs().document(folder, "Shop", "2.0.0")
        @Suppress("UNCHECKED_CAST")
        val paths = result.document["paths"] as Map<String, Map<String, Any?>>
        assertEquals(mapOf("/health" to setOf("get"), "/orders" to setOf("post")), paths.mapValues { it.value.keys })
        assertEquals(setOf("flask", "express"), result.endpoints.map { it.framework }.toSet())
    }

    @Test
    fun charactersBeyondTheBasicPlaneKeepTheirOffsets() {
        val scan = scanProject(
            folder,
            "app.py" to """
                from flask import Flask
                app = Flask(__name__)  # 📦 the parcel shop

                @app.get("/parcels/<int:id>")
                def parcel(id):
                    return "📦"
            """,
        )
        assertEquals(listOf("GET /parcels/{id} 4"), scan.endpoints.map { "${it.method} ${it.path} ${it.source.startLine}" })
    }
}
