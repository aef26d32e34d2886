/*
 * Immutable login snapshot; the defaults give a fresh, idle email step.
 */
package com.fendedex.backup.ui

data class LoginState(
    val step: LoginStep = LoginStep.EMAIL,
    val email: String = "",
    val error: String? = null,
    val busy: Boolean = false,
)
