/*
 * Downloads the update package described by the manifest through the view model's update client,
 * returning the verified file.
 */
package ru.syritix.app

import android.app.Application

import java.io.File

import ru.syritix.app.data.UpdateManifest

internal class ApkDownloader(private val viewModel: MainViewModel, private val app: Application, private val manifest: UpdateManifest) {
    suspend fun download(): File = viewModel.updateClient.downloadAndVerify(app, manifest)
}
