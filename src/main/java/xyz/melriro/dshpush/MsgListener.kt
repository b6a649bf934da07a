package xyz.melriro.dshpush

/** Told when PushService's message cache changes; called on whichever thread changed it. */
interface MsgListener {
    fun onNewMsg()
}
