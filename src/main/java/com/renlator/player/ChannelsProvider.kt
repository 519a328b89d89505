/*
 * Serves a read-only channel list to other apps. query accepts only the channels path and returns
 * no rows until the "type" preference is set. It takes rows from rows(), which caches them, drops
 * those whose name lacks the optional "q" text, and fills now_title from the Repo.shown channel
 * with the same id.
 */
package com.renlator.player

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.UriMatcher
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import org.json.JSONArray
import java.util.Locale

/**
 * ContentProvider со списком каналов. Отдаёт ряды из памяти (Repo.shown или aio_channels.json
 * в filesDir), без сетевых запросов. Только чтение: все мутации бросают исключение.
 */
class ChannelsProvider : ContentProvider() {

    companion object {
        const val AUTHORITY = "com.renlator.bktvx.channels"
        private const val FILE = "aio_channels.json"
        private val matcher = UriMatcher(UriMatcher.NO_MATCH).apply { addURI(AUTHORITY, "channels", 1) }
        private val COLUMNS = arrayOf("stream_id", "name", "category", "logo_url", "now_title")
        // Держим плоскую БД в памяти (пересоздаётся только если сменился Repo.shown),
        // а «что в эфире» — лениво, только для отданных рядов.
        @Volatile private var cache: List<Row>? = null
        /**
         * Compared by identity, so a new Repo.shown list instance triggers a rebuild even when its
         * contents are equal.
         */
        @Volatile private var cacheSrc: List<Channel>? = null
        class Row(val sid: String, val name: String, val cat: String, val logo: String?)
    }

    override fun onCreate() = true

    private fun loadFile(ctx: android.content.Context): List<Row> = try {
        val arr = JSONArray(ctx.openFileInput(FILE).bufferedReader().use { it.readText() })
        (0 until arr.length()).map { i ->
            arr.getJSONObject(i).let {
                // getString throws when "s" is missing, and the outer catch then turns the whole
                // file into an empty list; a blank logo becomes null.
                Row(it.getString("s"), channelDisplayName(it.optString("n")), it.optString("c"), it.optString("l").takeIf { s -> s.isNotBlank() })
            }
        }
    } catch (e: Exception) { emptyList() }

    /** Rows: built from Repo.shown when it is non-empty, otherwise read once from the channels file. */
    @Synchronized private fun rows(ctx: android.content.Context, shown: List<Channel>?): List<Row> {
        if (shown != null && shown.isNotEmpty()) {
            val c = cache; if (c != null && cacheSrc === shown) return c
            // The id falls back to url when streamId is null; query builds its byId keys the same
            // way so the lookups match.
            val built = shown.map { Row(it.streamId ?: it.url, it.name, it.categoryName, it.streamIcon) }
            cache = built; cacheSrc = shown; return built
        }
        // With no shown list, whatever is cached is returned, including rows built earlier from
        // Repo.shown.
        return cache ?: loadFile(ctx).also { cache = it }
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        if (matcher.match(uri) != 1) throw IllegalArgumentException("Unknown URI")
        val ctx = context!!
        // Unknown projection names are dropped; a null projection, or one with no known names,
        // yields all five columns.
        val cols = projection?.filter { it in COLUMNS }?.takeIf { it.isNotEmpty() }?.toTypedArray() ?: COLUMNS
        val cursor = MatrixCursor(cols)
        // Пока тип источника не выбран — рядов нет.
        val type = ctx.getSharedPreferences("bookoo", Context.MODE_PRIVATE).getString("type", "") ?: ""
        if (type.isEmpty()) return cursor
        val shown = Repo.shown
        val rows = rows(ctx, shown)
        val byId = if (shown != null) shown.associateBy { it.streamId ?: it.url } else emptyMap()
        // Query parameter "q": case-insensitive substring filter on the channel name.
        val q = uri.getQueryParameter("q")?.trim()?.lowercase()?.take(100)?.ifEmpty { null }
        val now = System.currentTimeMillis()
        for (r in rows) {
            if (q != null && r.name.lowercase().contains(q).not()) continue
            val nowT = byId[r.sid]?.let {
                // The range is half-open, so a programme ending exactly now is skipped; any
                // exception leaves the title null.
                try { Repo.programmesFor(it).firstOrNull { p -> now in p.start..< p.stop }?.title } catch (_: Exception) { null }
            }
            // The else branch can only be now_title, because cols holds only COLUMNS entries.
            cursor.addRow(cols.map { col -> when (col) { "stream_id" -> r.sid; "name" -> r.name; "category" -> r.cat; "logo_url" -> r.logo; else -> nowT } }.toTypedArray())
        }
        return cursor
    }

    override fun getType(uri: Uri) = if (matcher.match(uri) == 1) "vnd.android.cursor.dir/vnd.$AUTHORITY.channel" else null
    override fun insert(uri: Uri, values: ContentValues?): Uri = throw UnsupportedOperationException("read-only")
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int = throw UnsupportedOperationException("read-only")
    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int = throw UnsupportedOperationException("read-only")
}
