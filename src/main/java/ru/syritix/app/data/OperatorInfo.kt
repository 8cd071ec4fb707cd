/*
 * Groups an operator's names, registration details and contact fields, all as non-null strings.
 */
package ru.syritix.app.data

data class OperatorInfo(
    val name: String,
    val fullName: String,
    val inn: String,
    val ogrnip: String,
    val registeredAt: String,
    val registeringAuthority: String,
    val email: String,
    val phone: String,
    val website: String
)
