package apidoc.scan

import com.altatix.apidoc.language.TypeDeclaration
import com.altatix.apidoc.language.TypeShape

/** Resolves type names to shapes and lists the types declared in a source. */
interface TypeProvider {
    /** Default id given to a type this provider resolves. */
    val id: String

    /** Per-call id given to a resolved [typeName]. Defaults to the provider-level [id]. */
    fun resolveId(typeName: String): String = id

    /** Family written into this provider's declarations, which SchemaBuilder matches on. Defaults to [id]. */
    val family: String get() = id

    /** Extensions of the files this provider reads. */
    val extensions: Set<String>

    /** Shape for a request/response body. */
    fun shapeOf(typeName: String): TypeShape

    /** Type declarations found in the given source. */
    fun declarationsIn(context: SourceContext): List<TypeDeclaration>
}
