package xyz.melriro.dshpush

/** A parsed pass: a null base or topic means the pass left it out. */
data class PassCfg(val base: String?, val topic: String?, val token: String)
