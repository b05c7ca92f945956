/*
 * Scans FastAPI and gin projects and digs into the built request and response schemas. It checks
 * generic substitution, the order of inherited fields, enum values, and the x-unresolved marks
 * left where a type cannot be resolved.
 */
package apidoc.scan

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

/** SchemaBuilder's rules, seen through the schemas of scanned endpoints. */
class SchemaRulesTest {
    @TempDir
    lateinit var dir: Path

    private fun scan(vararg files: Pair<String, String>) = scanProject(dir, *files)

    @Test
    fun genericsBaseTypesAndEnums() {
        // Page[User] and Page[int] fill in the generic T, and UserPage inherits Page[User], so
        // items must resolve to the concrete type in each place.
        val scan = scan(
            "main.py" to """
                from enum import Enum
                from typing import Generic, TypeVar
                from fastapi import FastAPI
                from pydantic import BaseModel

                T = TypeVar("T")

                class Role(str, Enum):
                    ADMIN = "admin"
                    GUEST = "guest"

                class User(BaseModel):
                    name: str
                    role: Role

                class Page(BaseModel, Generic[T]):
                    items: list[T]
                    total: int

                class UserPage(Page[User]):
                    cursor: str

                app = FastAPI()

                @app.get("/users", response_model=Page[User])
                def users():
                    pass

                @app.post("/pages", response_model=Page[int])
                def pages(body: UserPage):
                    pass
            """,
        )
        val byPath = scan.endpoints.associateBy { it.path }
        val users = byPath.getValue("/users").responseSchema!!
        @Suppress("UNCHECKED_CAST")
        val user = (users["properties"] as Map<String, Map<String, Any>>).getValue("items")["items"] as Map<String, Any>
        @Suppress("UNCHECKED_CAST")
        val role = (user["properties"] as Map<String, Map<String, Any>>).getValue("role")
        // The str Enum becomes a string schema that lists its member values in declaration order.
        assertEquals(listOf("admin", "guest"), role["enum"])
        assertEquals("string", role["type"])
        @Suppress("UNCHECKED_CAST")
        val ints = (byPath.getValue("/pages").responseSchema!!["properties"] as Map<String, Any>)["items"]
        assertEquals(mapOf("type" to "array", "items" to mapOf("type" to "integer")), ints)
        val body = byPath.getValue("/pages").requestSchema!!
        @Suppress("UNCHECKED_CAST")
        val properties = body["properties"] as Map<String, Any>
        // Base fields come first and take the base's type arguments; the own field follows.
        assertEquals(listOf("items", "total", "cursor"), properties.keys.toList())
        // The inherited items field holds the same inlined User schema as the /users response.
        assertEquals(mapOf("type" to "array", "items" to user), properties["items"])
        // No field has a default, so all three are required, in field order.
        assertEquals(listOf("items", "total", "cursor"), body["required"])
    }

    @Test
    fun schemasCarryTheReasonTheyAreUnresolved() {
        // Dup is declared in both package a and package b; the fields of Node hit recursion, an
        // ambiguous name, an undeclared type, a map with integer keys and 40 nested slices.
        val scan = scan(
            "a.go" to "package a\n\ntype Dup struct {\n    A int\n}",
            "b.go" to "package b\n\ntype Dup struct {\n    B int\n}",
            "api.go" to """
                package api

                import "github.com/gin-gonic/gin"

                type Node struct {
                    Next  *Node
                    Dup   Dup
                    Gone  Missing
                    Keys  map[int]string
                    Deep  ${"[]".repeat(40)}int
                }

                func Routes(r *gin.Engine) {
                    r.POST("/nodes", func(c *gin.Context) {
                        var body Node
                        c.BindJSON(&body)
                    })
                }
            """,
        )
        @Suppress("UNCHECKED_CAST")
        val properties = scan.endpoints.single().requestSchema!!["properties"] as Map<String, Map<String, Any>>
        // Unresolved fields stay in the schema, with the reason under x-unresolved, instead of
        // failing the scan.
        assertEquals(
            mapOf(
                "Next" to "Recursive type Node",
                "Dup" to "Type Dup is declared 2 times",
                "Gone" to "Type Missing is not declared in the code read",
                "Keys" to "Type expression map[int]string needs resolution",
            ),
            properties.filterKeys { it != "Deep" }.mapValues { it.value["x-unresolved"] },
        )
        // Follows items down the nested arrays until a level has none; the last level is the depth
        // cutoff, not int.
        val deep = generateSequence(properties.getValue("Deep")) { it["items"] as Map<String, Any>? }.last()
        assertEquals(mapOf("x-unresolved" to "Schema nesting limit reached"), deep)
    }
}
