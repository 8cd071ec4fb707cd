/*
 * Runs a token-taking block once, reading the shared token holder's current value.
 */
package ru.syritix.app

import kotlin.jvm.internal.Ref

internal class AuthenticatedCallAttempt<T>(private val block: Function1<String, T>, private val token: Ref.ObjectRef<String>) {
    suspend fun run(): T = block(token.element)
}
