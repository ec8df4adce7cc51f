/*
 * Drives the launched activity's WebView file-chooser path and checks which URIs reach the page's
 * callback. Each test calls showChooser, which hands the chrome client a callback that appends the
 * chosen URIs, or null, to received. The test then answers any permission request with
 * answerPermission, or goes straight to choose, which feeds a result back to the chooser intent
 * that the activity started. Both helpers read the last request or started activity, so each must
 * follow the call that caused it.
 */
package com.renvetor.app

import android.Manifest.permission.READ_MEDIA_IMAGES
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.webkit.WebChromeClient
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FileUploadTest {
    /**
     * JUnit builds a new instance for each test, so each test launches its own activity.
     */
    private val activity = launchApp().get() as MainActivity
    /**
     * The shadow returns the chrome client that the activity set on the WebView.
     */
    private val chrome = shadowOf(activity.findViewById<WebView>(R.id.webView)).webChromeClient
    private val one = Uri.parse("content://media/external/images/1")
    private val two = Uri.parse("content://media/external/images/2")
    /**
     * A multi-select result: the two URIs arrive in clipData and the intent has no data.
     */
    private val bothFiles = Intent().apply { clipData = ClipData.newRawUri(null, one).apply { addItem(ClipData.Item(two)) } }
    /**
     * Each entry is one answer to the page's callback: the chosen URIs, or null when no file was
     * given.
     */
    private val received = mutableListOf<List<Uri>?>()

    /**
     * Returns what onShowFileChooser returns, which the first test expects to be true; the params
     * ask for multiple files of any type.
     */
    private fun showChooser() = chrome.onShowFileChooser(null, { received += it?.toList() }, object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN_MULTIPLE
        override fun getAcceptTypes() = arrayOf("*/*")
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
    })

    /**
     * Pops the chooser intent that the activity started for a result and delivers the result to
     * it; the intent is returned so a test can inspect what it wraps.
     */
    private fun choose(resultCode: Int, data: Intent?): Intent {
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(chooser, resultCode, data)
        return chooser
    }

    private fun answerPermission(granted: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission
        // On a grant the shadow application gets the permissions first, so a later permission
        // check by the activity sees them.
        if (granted) shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        val result = if (granted) PERMISSION_GRANTED else PERMISSION_DENIED
        // One result per requested permission, all granted or all denied, sent with the request's
        // own code.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
    }

    @Test
    fun grantedPermissionOpensTheChooserAndReturnsTheFiles() {
        // With the permission already held, no request is made and each chooser opens at once; the
        // three rounds yield [one], [one, two] and null.
        shadowOf(activity.application).grantPermissions(READ_MEDIA_IMAGES)
        assertTrue(showChooser())
        choose(RESULT_OK, Intent().setData(one))
        showChooser()
        choose(RESULT_OK, bothFiles)
        showChooser()
        choose(RESULT_CANCELED, null)
        assertEquals(listOf(listOf(one), listOf(one, two), null), received)
    }

    @Test
    fun permissionIsAskedAndTheChooserOpensOnAGrant() {
        // Without the permission, the chooser waits for a single READ_MEDIA_IMAGES request.
        showChooser()
        assertEquals(READ_MEDIA_IMAGES, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        answerPermission(granted = true)
        choose(RESULT_OK, Intent().setData(one))
        assertEquals(listOf(listOf(one)), received)
    }

    @Test
    fun deniedPermissionShowsTheToastAndGivesNoFile() {
        showChooser()
        // A denial answers the page with null, hence the single null in received.
        answerPermission(granted = false)
        assertTrue(ShadowToast.showedToast("Storage permissions are required for file uploads"))
        assertEquals(listOf(null), received)
    }

    @Test
    fun legacyChooserOpensForImagesAndReturnsTheFirstFile() {
        val files = mutableListOf<Uri?>()
        chrome.openFileChooser({ files += it }, "", "")
        answerPermission(granted = true)
        val chooser = choose(RESULT_OK, bothFiles)
        assertEquals("image/*", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.type)
        assertEquals(listOf(one), files)
    }
}
