package com.renlator.player

/** NumberEntry's commit (classId 8), run 1500 ms after the last digit: the typed number goes to onDone. */
class NumberEntryCommit(private val classId: Int, private val entry: NumberEntry) : Runnable {
    override fun run() {
        val n = entry.buf.toIntOrNull()
        entry.buf = ""
        entry.show.invoke("")
        if (n != null) entry.onDone.invoke(n)
    }
}
