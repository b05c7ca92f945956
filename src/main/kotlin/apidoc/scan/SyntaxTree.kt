/*
 * Parses source text with a tree-sitter grammar and copies the result into plain Kotlin
 * SyntaxNodes, keeping no parser tree afterwards. parse picks the grammar by language id and feeds
 * the parser raw UTF-8 bytes. For Kotlin it may parse a second time after inserting semicolons. A
 * SyntaxTree keeps the bytes that every offset indexes and a table of line starts for line and
 * column lookups. Each SyntaxNode builds its whole subtree in its constructor, and many members
 * are aliases of one another.
 */
package apidoc.scan

import org.treesitter.TSInputEncoding
import org.treesitter.TSLanguage
import org.treesitter.TSNode
import org.treesitter.TSParser
import org.treesitter.TSTreeCursor
import org.treesitter.TreeSitterGo
import org.treesitter.TreeSitterJava
import org.treesitter.TreeSitterJavascript
import org.treesitter.TreeSitterKotlin
import org.treesitter.TreeSitterPython
import org.treesitter.TreeSitterRust
import org.treesitter.TreeSitterTsx
import org.treesitter.TreeSitterTypescript

/**
 * A parsed file. The tree-sitter tree is copied into [SyntaxNode]s once, so a node reached twice is
 * the same object; byte offsets index into [bytes], the file's UTF-8 text.
 */
class SyntaxTree private constructor(val bytes: ByteArray, rootNode: TSNode) {
    // Where each line after the first starts: lines and columns come from byte offsets.
    private val lineStarts: IntArray = bytes.indices.filter { bytes[it] == '\n'.code.toByte() }.map { it + 1 }.toIntArray()
    /**
     * lineStarts is declared above this line because initializers run in order and every node's
     * constructor calls lineOf. Building the root visits every node of the file through one
     * cursor.
     */
    val root: SyntaxNode = SyntaxNode(TSTreeCursor(rootNode), this, null)
    val rootNode: SyntaxNode get() = root

    fun root(): SyntaxNode = root
    fun rootNode(): SyntaxNode = root

    /** The 1-based line of the byte [offset]. */
    internal fun lineOf(offset: Int): Int = lineStarts.binarySearch(offset).let { if (it >= 0) it + 2 else -it }

    /** The 1-based column, in bytes, of the byte [offset]. */
    internal fun columnOf(offset: Int): Int = offset - lineStarts.getOrElse(lineOf(offset) - 2) { 0 } + 1

    /**
     * Offsets are bytes of this tree, so passing a node of another tree reads the wrong text.
     */
    fun textOf(node: SyntaxNode): String =
        String(bytes, node.startOffset, node.endOffset - node.startOffset, Charsets.UTF_8)

    companion object {
        /** Parses [text] with the grammar of [language], a language id of [FileExtensions]; null when none. */
        fun parse(text: String, language: String?): SyntaxTree? {
            // An unknown language id returns null before any parser is made.
            val grammar = grammarOf(language) ?: return null
            // A parser is not thread-safe, so each parse has its own.
            val parser = TSParser()
            parser.setLanguage(grammar)
            // Node offsets are UTF-8 byte offsets into these bytes, not char indices of [text].
            val bytes = text.toByteArray(Charsets.UTF_8)
            val tree = parser.parseBytes(bytes)
            // Only Kotlin gets the semicolon pass. It returns null when no misread declaration is
            // found, so most files are parsed once.
            val ended = if (language == "kotlin") withDeclarationEnds(bytes, tree.rootNode) else null
            // When patched, both the tree and bytes come from the patched text, so textOf and
            // offsets refer to it: each inserted `;` moves later offsets by one byte.
            if (ended != null) return SyntaxTree(ended, parser.parseBytes(ended).rootNode)
            return SyntaxTree(bytes, tree.rootNode)
        }

        /**
         * Parses the UTF-8 [bytes] as they are. (A String handed to tree-sitter arrives as modified UTF-8,
         * whose offsets run ahead of the text's after a character beyond U+FFFF, such as an emoji.)
         */
        private fun TSParser.parseBytes(bytes: ByteArray) = parse(ByteArray(8192), null, { buffer, offset, _ ->
            (bytes.size - offset).coerceIn(0, buffer.size).also { System.arraycopy(bytes, offset, buffer, 0, it) }
        }, TSInputEncoding.TSInputEncodingUTF8)

        /**
         * tree-sitter-kotlin 0.3.8 reads a top-level declaration with two annotations, when code follows it, as
         * annotated expressions: the class is lost or comes without its annotations. A `;` after the declaration
         * (the whole expression, or the declaration cut off after the annotations) parses it right; lines stay.
         * Null when no such expression was read.
         */
        private fun withDeclarationEnds(bytes: ByteArray, root: TSNode): ByteArray? {
            // Top-level named statements, leaving out extras such as comments.
            val statements = (0 until root.namedChildCount).map(root::getNamedChild).filterNot { it.isExtra }
            // For each statement that starts with an annotation, the end is its own end when its
            // last byte is `}`. Otherwise it is the end of the next statement, which holds the
            // rest of the declaration. A last statement with no successor adds nothing.
            val ends = statements.withIndex()
                .filter { (_, it) -> it.type == "prefix_expression" && it.getNamedChild(0).type == "annotation" }
                .mapNotNull { (i, it) -> if (bytes[it.endByte - 1] == '}'.code.toByte()) it else statements.getOrNull(i + 1) }
                .map { it.endByte }.distinct()
            if (ends.isEmpty()) return null
            val out = java.io.ByteArrayOutputStream()
            (listOf(0) + ends).zipWithNext().forEach { (from, to) -> out.write(bytes, from, to - from); out.write(';'.code) }
            out.write(bytes, ends.last(), bytes.size - ends.last())
            return out.toByteArray()
        }

        // Each call builds a new grammar object.
        private fun grammarOf(language: String?): TSLanguage? = when (language) {
            "python" -> TreeSitterPython()
            "java" -> TreeSitterJava()
            "kotlin" -> TreeSitterKotlin()
            "typescript" -> TreeSitterTypescript()
            "tsx" -> TreeSitterTsx()
            "javascript" -> TreeSitterJavascript()
            "go" -> TreeSitterGo()
            "rust" -> TreeSitterRust()
            else -> null
        }
    }
}

/**
 * One node of a [SyntaxTree]. Several members go by more than one name.
 * [children] holds the named children (comments included); [childNodes] holds all of them.
 */
class SyntaxNode internal constructor(
    cursor: TSTreeCursor,
    val tree: SyntaxTree,
    val parent: SyntaxNode?,
    node: TSNode = cursor.currentNode(),
) {
    /**
     * This is read first, while the cursor is still on this node, because the childNodes
     * initializer moves the cursor to the children.
     */
    private val fieldName: String? = cursor.currentFieldName()
    val type: String = node.type
    val isNamed: Boolean = node.isNamed
    val isExtra: Boolean = node.isExtra
    val isMissing: Boolean = node.isMissing
    val startOffset: Int = node.startByte
    /**
     * The end offset is exclusive.
     */
    val endOffset: Int = node.endByte
    val startLine: Int = tree.lineOf(startOffset)
    /**
     * Because the end is exclusive, a node whose last byte is a newline reports the following
     * line.
     */
    val endLine: Int = tree.lineOf(endOffset)
    val childNodes: List<SyntaxNode> =
        // The cursor walks the children in order (indexed lookups cost more); it ends back on this node.
        buildList {
            // Each child's constructor recurses through the same cursor and leaves it on that
            // child. gotoParent then restores this node for the caller's next gotoNextSibling.
            if (cursor.gotoFirstChild()) {
                do add(SyntaxNode(cursor, tree, this@SyntaxNode)) while (cursor.gotoNextSibling())
                cursor.gotoParent()
            }
        }
    /**
     * Filtered once, and every alias below returns this same list.
     */
    val children: List<SyntaxNode> = childNodes.filter { it.isNamed }

    val kind: String get() = type
    val line: Int get() = startLine
    val childList: List<SyntaxNode> get() = children
    val namedChildren: List<SyntaxNode> get() = children
    val firstChild: SyntaxNode? get() = children.firstOrNull()
    val firstNamedChild: SyntaxNode? get() = firstChild
    val descendants: Sequence<SyntaxNode> get() = descendants()
    val isPunctuation: Boolean get() = !isNamed
    /**
     * Covers the comment node names of the different grammars.
     */
    val isComment: Boolean get() = type == "comment" || type == "line_comment" || type == "block_comment"

    fun type(): String = type
    fun kind(): String = type
    fun nodeType(): String = type
    fun parent(): SyntaxNode? = parent
    fun children(): List<SyntaxNode> = children
    fun childNodes(): List<SyntaxNode> = childNodes
    fun namedChildren(): List<SyntaxNode> = children
    fun childSequence(): Sequence<SyntaxNode> = childNodes.asSequence()
    fun firstChild(): SyntaxNode? = firstChild
    fun firstNamedChild(): SyntaxNode? = firstChild

    /** The child under the grammar's field [name]. */
    fun field(name: String): SyntaxNode? = childNodes.firstOrNull { it.fieldName == name }
    /**
     * These aliases return only the first child under the field; childrenByFieldName gives all of
     * them when a field repeats.
     */
    fun childByFieldName(name: String): SyntaxNode? = field(name)
    fun childByField(name: String): SyntaxNode? = field(name)
    fun childField(name: String): SyntaxNode? = field(name)
    fun named(name: String): SyntaxNode? = field(name)
    fun childrenByFieldName(name: String): List<SyntaxNode> = childNodes.filter { it.fieldName == name }

    /** The first child of one of [types]. */
    fun childOfType(vararg types: String): SyntaxNode? = childNodes.firstOrNull { it.type in types }
    /**
     * Searches all children, unnamed ones included.
     */
    fun firstChildOfType(type: String): SyntaxNode? = childOfType(type)
    fun findChild(type: String): SyntaxNode? = childOfType(type)

    /** The child under one of the fields [names], else the first child of one of those types. */
    fun child(vararg names: String): SyntaxNode? = names.firstNotNullOfOrNull { field(it) } ?: childOfType(*names)

    /** This node, then every node below it, in document order. */
    fun descendants(): Sequence<SyntaxNode> = sequence {
        // This is an explicit stack rather than recursion. Children are pushed in reverse, so the
        // first child pops next, giving pre-order. The sequence is lazy and stops when the caller
        // stops.
        val pending = ArrayDeque(listOf(this@SyntaxNode))
        while (pending.isNotEmpty()) {
            val node = pending.removeLast()
            yield(node)
            node.childNodes.asReversed().forEach(pending::addLast)
        }
    }
    fun walk(): Sequence<SyntaxNode> = descendants()

    /** The enclosing nodes, nearest first. */
    fun ancestors(): Sequence<SyntaxNode> = generateSequence(parent) { it.parent }

    /** This node, then the nodes that enclose it, nearest first: the route calls around a Ktor verb. */
    fun selfAndAncestors(): Sequence<SyntaxNode> = generateSequence(this) { it.parent }

    /**
     * True for comments and any other extra node.
     */
    fun isTrivia(): Boolean = isExtra || isComment
    fun startByte(): Int = startOffset
    fun endByte(): Int = endOffset
    fun startOffset(): Int = startOffset
    fun endOffset(): Int = endOffset
    fun startLine(): Int = startLine
    fun lineNumber(): Int = startLine
    /**
     * The column counts bytes, so an `é` before the node on its line adds 2.
     */
    fun position(): String = "$startLine:${tree.columnOf(startOffset)}"

    /** A decorator's expression: its first named child that is not a comment. */
    fun expression(): SyntaxNode? = children.firstOrNull { !it.isExtra }

    /** The indexed expression of an indexing expression. */
    fun receiver(): SyntaxNode? = children.firstOrNull()

    /** The declared name of a method or function. */
    fun name(): String = (field("name") ?: childOfType("simple_identifier", "identifier"))?.let(tree::textOf).orEmpty()
}
