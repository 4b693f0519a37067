package app.qtwo.state

/** A registered account: its address plus its token. */
data class Account(val addr: String, val token: String)
