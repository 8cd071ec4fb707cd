/*
 * Records acceptance of the mobile license at the given version for a token.
 */
package ru.syritix.app

internal class MobileLicenseAcceptor(private val viewModel: MainViewModel, private val token: String, private val version: String) {
    suspend fun accept() {
        viewModel.identity.acceptLegal(token, "mobile_license", version)
    }
}
