package apidoc.scan

import com.altatix.client.Json
import com.fasterxml.jackson.databind.node.ObjectNode
import java.io.StringReader
import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.error.YAMLException
import org.yaml.snakeyaml.nodes.MappingNode
import org.yaml.snakeyaml.nodes.Node
import org.yaml.snakeyaml.nodes.ScalarNode

/**
 * Writes an operation description back into the document as a splice: only the `description`
 * value of the target operation changes and the rest of the text is kept as it is. The character
 * range is located with SnakeYAML's composed node tree, the new text is spliced in by code-point
 * offsets, and Jackson then verifies that nothing else changed. The whole document is never dumped.
 */
internal object DescriptionEditor {

    /**
     * Locates where the description must be written for [method] [path], throwing a
     * [DiffException] if the document is unparseable, the operation is missing or ambiguous,
     * it already has a description, or it sits in a shared YAML anchor. Otherwise returns a
     * function that splices a description into the document text.
     */
    fun prepareDescriptionUpdate(document: String, method: String, path: String): (String) -> String {
        // compose returns null for an empty document, which then ends in the "not found" error
        // below.
        val root: Node? = try {
            Yaml().compose(StringReader(document))
        } catch (e: YAMLException) {
            throw DiffException(422, "The API document could not be parsed. Check its JSON or YAML syntax.")
        }

        // Value of a key in this mapping; null when the key is missing or appears more than once.
        // Anchored mappings are refused because they may be shared.
        fun MappingNode.valueOf(key: String): Node? {
            // Applied at every level descended (root, paths, path item, operation), so an anchor
            // anywhere on the way is refused.
            if (anchor != null) throw DiffException(422, "This operation uses a shared YAML anchor. Edit its description in the file.")
            return value.singleOrNull { (it.keyNode as? ScalarNode)?.value == key }?.valueNode
        }
        // Descend paths -> path -> method.
        val operation = (root as? MappingNode)?.valueOf("paths")?.let { it as? MappingNode }
            ?.valueOf(path)?.let { it as? MappingNode }
            ?.valueOf(method)?.let { it as? MappingNode }
            ?: throw DiffException(422, "The selected operation was not found in the document.")

        // Null means no description key, or a duplicated one. A non-blank value is rejected below,
        // so an existing node here holds only a blank value.
        val descNode = operation.valueOf("description")
        // Swagger's Jackson YAML mapper, used both to read the original and to check the edited document.
        val mapper = io.swagger.v3.core.util.Yaml.mapper()
        val documentTree = mapper.readTree(document)
        val opNode = documentTree.path("paths").path(path).path(method)
        // Must be an ObjectNode because the splice function puts the new description into it.
        if (opNode !is ObjectNode) throw DiffException(422, "The operation must be an object.")
        if (opNode.path("description").asText("").isNotBlank()) {
            throw DiffException(409, "This operation already has a description.")
        }

        // ── Splice edit at a precise index ──────────────────────────────────────────────────────
        val isFlow = operation.flowStyle == DumperOptions.FlowStyle.FLOW

        // SnakeYAML marks count code points; convert them to UTF-16 string indices.
        val startMark = descNode?.startMark ?: if (isFlow) operation.startMark else operation.value.first().keyNode.startMark
        // For example, a character outside the Basic Multilingual Plane counts as one code point
        // but two UTF-16 chars, so raw mark indices would drift after it.
        val startAnchorChar = document.offsetByCodePoints(0, startMark.index)

        // Without a description in a flow mapping, insert right after the opening brace.
        val startIdx = startAnchorChar + (if (descNode == null && isFlow) 1 else 0)

        val endIdx: Int = if (descNode != null) {
            document.offsetByCodePoints(0, descNode.endMark.index)
        } else {
            // No existing description: insert at startIdx without replacing anything.
            startIdx
        }
        // The column where the first key starts. The inserted line takes over that position, so
        // the pushed-down key needs the same number of spaces again. For example, a key at column
        // 6 is followed by 6 spaces.
        val tabIndent = startMark.column

        return { desc: String ->
            val descJson = Json.write(desc)

            val replacement = when {
                // Replacing an existing scalar: prepend one space after the key's separator.
                // Keep a trailing newline when the original value ended with one.
                descNode != null -> " $descJson" + (if (endIdx > startIdx && document[endIdx - 1] == '\n') "\n" else "")
                // Insert as the first entry of a flow mapping: {...} → {"description": "...", ...}.
                isFlow -> "\"description\": $descJson${if (operation.value.isEmpty()) "" else ", "}"
                // Insert before the first key of a block mapping, restoring that key's indentation.
                else -> "description: $descJson\n" + " ".repeat(tabIndent)
            }

            // With no existing description, startIdx equals endIdx, so this is a pure insertion.
            val newDoc = document.replaceRange(startIdx, endIdx, replacement)
            // opNode lives inside documentTree, so this turns documentTree into the expected result. Any
            // difference other than the description then fails the comparison.
            opNode.put("description", desc)
            // An edited document that cannot be parsed becomes null, which never equals documentTree and
            // so gets the same error.
            val reparsed = runCatching { mapper.readTree(newDoc) }.getOrNull()
            if (reparsed != documentTree) {
                throw DiffException(422, "Could not update just this description while preserving the document.")
            }
            newDoc
        }
    }
}
