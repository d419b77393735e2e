// Stand-in for CommandAPI's arguments (dev.jorel.commandapi.arguments). The served CommandAPI
// needs Minecraft's Brigadier and a live server, so this reads a typed line on its own: each
// argument takes its text from a Reader and says why it refuses it.
package dev.jorel.commandapi.arguments

import dev.jorel.commandapi.CommandSyntaxException
import dev.jorel.commandapi.Reader
import dev.jorel.commandapi.SuggestionInfo
import java.util.concurrent.CompletableFuture

abstract class Argument<T>(val nodeName: String) {
    var isOptional = false
    var suggestions: ArgumentSuggestions? = null

    fun setOptional(optional: Boolean): Argument<T> = apply { isOptional = optional }

    fun replaceSuggestions(suggestions: ArgumentSuggestions): Argument<T> = apply { this.suggestions = suggestions }

    abstract fun parse(reader: Reader): T

    open fun defaultSuggestions(): List<String> = emptyList()
}

class IntegerArgument(nodeName: String, private val min: Int = Int.MIN_VALUE, private val max: Int = Int.MAX_VALUE) :
    Argument<Int>(nodeName) {
    override fun parse(reader: Reader): Int {
        val word = reader.readWord()
        val value = word.toIntOrNull() ?: throw CommandSyntaxException("Expected integer for $nodeName, found '$word'")
        if (value < min) throw CommandSyntaxException("Integer must not be less than $min, found $value")
        if (value > max) throw CommandSyntaxException("Integer must not be more than $max, found $value")
        return value
    }
}

/** One word. */
class StringArgument(nodeName: String) : Argument<String>(nodeName) {
    /**
     * Any run of characters up to a space is taken here; Brigadier's word() accepts only letters,
     * digits and _ - . +.
     */
    override fun parse(reader: Reader) = reader.readWord()
}

/** A quoted text, or one word. */
class TextArgument(nodeName: String) : Argument<String>(nodeName) {
    /**
     * Only double quotes, with no escapes, are read here; Brigadier's quotable strings also take
     * single quotes and backslash escapes.
     */
    override fun parse(reader: Reader) = reader.readQuotable()
}

class MultiLiteralArgument(nodeName: String, private vararg val literals: String) : Argument<String>(nodeName) {
    override fun parse(reader: Reader): String {
        val word = reader.readWord()
        return literals.firstOrNull { it == word } ?: throw CommandSyntaxException("Expected one of ${literals.joinToString()} for $nodeName, found '$word'")
    }

    override fun defaultSuggestions() = literals.toList()
}

fun interface ArgumentSuggestions {
    fun suggest(info: SuggestionInfo): CompletableFuture<List<String>>

    companion object {
        fun stringsAsync(suggestions: (SuggestionInfo) -> CompletableFuture<Array<String>>) =
            ArgumentSuggestions { info -> suggestions(info).thenApply { it.toList() } }
    }
}
