package app.api

import o7.c0_2

/** URL path `users/account/code`. */
internal object AccountCodeUrl : (c0_2, c0_2) -> Unit { override fun invoke(url: c0_2, it: c0_2) { o7.e0_2.i(url, "users/account/code") } }
