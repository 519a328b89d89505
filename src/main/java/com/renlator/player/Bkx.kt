package com.renlator.player

import android.content.Context

/**
 * The pool of the user's own sources (the "bkx_" plug-ins): whether any is set up, the channels
 * they add to the lineup, and the channels and groups that the user dropped from it (GroupsActivity),
 * kept as "bkx_drop" / "bkx_dropg" in bookoo_free.
 */
object Bkx {
    /** True when a selected plug-in has something set up. */
    @Volatile var active = false
    val drop: MutableSet<String> = java.util.Collections.synchronizedSet(HashSet())
    val dropGroups: MutableSet<String> = java.util.Collections.synchronizedSet(HashSet())

    fun init(c: Context) {
        val p = c.getSharedPreferences("bookoo_free", 0)
        drop.clear(); drop.addAll(p.getStringSet("bkx_drop", null) ?: emptySet())
        dropGroups.clear(); dropGroups.addAll(p.getStringSet("bkx_dropg", null) ?: emptySet())
        UserSources.load(c)
        active = Plugins.selected(c).any { k -> try { (Plugins.get(k)?.n?.invoke(c) ?: 0) > 0 } catch (_: Throwable) { false } }
    }

    /** Every channel of the lineup and of the user's sources, once each. */
    fun pool(): List<Channel> = (Repo.all + UserSources.channels).distinctBy { Layout.key(it) }

    /** The group a channel is kept under: where the user moved it, else its genre when the playlist index has one, else its own group. */
    fun groupOf(ch: Channel): String = Layout.chGroup[Layout.key(ch)] ?: ProSources.autoGroup[Layout.key(ch)] ?: ch.group

    /** Background check of the plug-ins: rebuilds their rows when what they are set to has changed. */
    fun checkPlugins(c: Context) {
        init(c)
        UserSources.update(c)
    }
}
