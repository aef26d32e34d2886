package com.fendedex.backup.ui

/** The login wizard's current step. */
enum class LoginStep { EMAIL, CODE, SIGNED_IN }
