package com.renlator.player

/** A movie offer's result on the main thread: classId 0 hands the found trailer to onTrailer, 2 shows the pop-up. */
class MovieOfferResult(
    private val g: Int,
    private val offer: MovieOffer,
    private val ch: Channel,
    private val prog: Programme,
    private val result: Any?,
    private val classId: Int
) : Runnable {
    override fun run() {
        when (classId) {
            0 -> if (g == offer.gen && !offer.a.isFinishing) offer.onTrailer(ch, prog, result as String?)
            else -> offer.show(g, ch, prog, result as MovieDetect.Verdict)
        }
    }
}
