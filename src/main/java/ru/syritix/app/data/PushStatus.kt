/*
 * Holds the push notification state: whether it is enabled, device registration, server
 * configuration and target type.
 */
package ru.syritix.app.data

data class PushStatus(
    val enabled: Boolean,
    val deviceRegistered: Boolean,
    val serverConfigured: Boolean,
    val targetType: String
)
