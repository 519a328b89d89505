/*
 * Top-level helpers, mostly StringBuilder concatenations of ints, longs, objects and strings. Some
 * return the finished String, while others return the builder so callers can keep appending. The
 * rest cover integer arithmetic, regex matching, HashMap insertion, media3 warning logs and
 * unconditional or conditional ClassCastException throws. None of them keep state.
 */
package com.renlator.player

import androidx.media3.common.util.Log
import androidx.media3.common.util.Util

import java.util.HashMap
import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * Int arithmetic wraps on overflow. For example, hashScale(1, 2, "a") gives ("a".hashCode() 97 +
 * 1) * 2 = 196.
 */
fun hashScale(a: Int, b: Int, key: String) = (key.hashCode() + a) * b

fun sumFour(a: Int, b: Int, c: Int, d: Int) = a + b + c + d

/**
 * The key comes first, then a, sep and b, so buildLabel(3, 4, "x", "/") gives "x3/4".
 */
fun buildLabel(a: Int, b: Int, key: String, sep: String) = StringBuilder(key).append(a).append(sep).append(b).toString()

fun concatPair(a: String, b: String) = StringBuilder(a).append(b).toString()

fun concatTriple(a: String, b: String, c: String) = StringBuilder(a).append(b).append(c).toString()

fun buildTagged(a: Int, b: Int, key: String, sep: String, tag: String) = StringBuilder(key).append(a).append(sep).append(b).append(tag).toString()

/**
 * The argument is ignored, and the Nothing return type lets callers use this wherever any value is
 * expected.
 */
fun castOrThrow(any: Any?): Nothing = throw ClassCastException()

fun appendInt(a: Int, key: String) = StringBuilder(key).append(a).toString()

fun appendObject(a: Any?, key: String) = StringBuilder(key).append(a).toString()

fun joinIntBetween(a: String, b: Int, c: String) = StringBuilder(a).append(b).append(c).toString()

fun appendLong(a: String, b: Long) = StringBuilder(a).append(b).toString()

fun concat(a: String, b: String) = a + b

fun concat3(a: String, b: String, c: String) = a + b + c

/**
 * This appends into the caller's builder, mutating it, and returns a String snapshot of its full
 * contents.
 */
fun appendIntAndText(sb: StringBuilder, a: Int, b: String) = sb.append(a).append(b).toString()

fun appendTwo(sb: StringBuilder, a: String, b: String) = sb.append(a).append(b).toString()

fun buildCountsBuilder(a: Int, b: Int, key1: String, key2: String, key3: String) =
    StringBuilder(key1).append(a).append(key2).append(b).append(key3)

fun newBuilder(key: String) = StringBuilder().append(key)

fun buildIntBetween(a: String, b: Int, c: String) = StringBuilder(a).append(b).append(c)

fun buildPair(a: String, b: String) = StringBuilder().append(a).append(b)

fun buildTriple(a: String, b: String, c: String) = StringBuilder(a).append(b).append(c)

fun buildQuad(a: String, b: String, c: String, d: String, e: String) =
    StringBuilder(a).append(b).append(c).append(d).append(e)
/**
 * An invalid regex makes Pattern.compile throw PatternSyntaxException before either check runs.
 * The messages are used only if a result is null.
 */
fun compilePattern(regex: String, patternMessage: String, input: String, matcherMessage: String): Matcher {
    val newPattern = checkNotNull(Pattern.compile(regex)) { patternMessage }
    return checkNotNull(newPattern.matcher(input)) { matcherMessage }
}

fun touchRadixStrings(a: Int, b: Int, c: Int, d: Int, e: Int) {
    Util.intToStringMaxRadix(a)
    Util.intToStringMaxRadix(b)
    Util.intToStringMaxRadix(c)
    Util.intToStringMaxRadix(d)
    Util.intToStringMaxRadix(e)
}

fun putTwoEntries(a: Int, map: HashMap<String, Any?>, key1: String, b: Int, key2: String) {
    map.put(key1, a)
    map.put(key2, b)
}

/**
 * A null argument passes silently, and any non-null value throws.
 */
fun throwIfNonNull(any: Any?) {
    if (any != null) {
        throw ClassCastException()
    }
}

/**
 * label is the log tag, and the message is key followed directly by a.
 */
fun logWarnInt(key: String, a: Int, label: String) {
    Log.w(label, StringBuilder(key).append(a).toString())
}

fun logWarnText(key: String, value: String, label: String) {
    Log.w(label, StringBuilder(key).append(value).toString())
}

/**
 * HashMap accepts null values, so a null isPlaying is stored under key1 as null.
 */
fun putEntries(map: HashMap<String, Any?>, key1: String, isPlaying: Int?, b: Int, key2: String) {
    map.put(key1, isPlaying)
    map.put(key2, b)
}

/**
 * Division truncates toward zero, so scaledDelta(10, 3, 2, 1) = 7 / 2 + 1 = 4. A zero c throws
 * ArithmeticException.
 */
fun scaledDelta(a: Int, b: Int, c: Int, d: Int) = (a - b) / c + d
