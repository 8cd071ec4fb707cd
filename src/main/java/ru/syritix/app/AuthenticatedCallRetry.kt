/*
 * Reruns the block with whatever token the shared holder contains now.
 */
package ru.syritix.app

import kotlin.jvm.internal.Ref

internal class AuthenticatedCallRetry<T>(private val block: Function1<String, T>, private val token: Ref.ObjectRef<String>) {
    suspend fun run(): T = block(token.element)
}
