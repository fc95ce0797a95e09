/*
 * Takes content shared from another app, shows a preview of it, restores the saved login, and then
 * sends the content to the channel the user picks. onCreate reads either plain text or a list of
 * files from the intent, fills the preview views, and rejects oversized files before it starts a
 * login refresh. When onChannelSelected fires, text is posted as a message at once. Files are
 * added to the shared AppState.pendingFiles queue and uploaded one at a time, and each upload
 * reports back through onUploadFinished. After the last upload, one message is posted with the
 * attachment paths, and onDestroy resets the shared upload state.
 */
package com.valnenor.android.activity

import android.content.ClipData
import android.content.ClipDescription
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources

import app.chat.ui.FileUtils
import app.chat.ui.createProgressListener
import app.chat.ui.finishTransfer
import app.chat.ui.hideTransfer
import app.chat.ui.snack
import app.chat.ui.toast
import app.chat.ui.showTransferSnackbar
import app.chat.ui.updateUploadTransfer
import app.callback.ChannelSelectListener
import app.callback.UploadCallback
import app.shared.AppState
import app.ui.adapter.ShareChannelAdapter
import app.ui.listener.ShareLoginCallback
import app.upload.FileUploader

import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import com.squareup.moshi.Moshi

import com.valnenor.android.R
import jp.wasabeef.glide.transformations.RoundedCornersTransformation
import com.valnenor.android.network.ASNetwork
import com.valnenor.android.network.model.Channel
import com.valnenor.android.network.model.User
import com.valnenor.android.network.response.PostMessageResponse
import com.google.android.material.textfield.TextInputEditText

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import org.json.JSONArray

import java.io.File
import kotlin.math.roundToInt

/**
 * The activity is its own listener for channel selection and upload completion, so both flows come
 * back into this class.
 */
class ShareActivity : AppCompatActivity(), ChannelSelectListener, UploadCallback {
    companion object {
        const val DEFAULT_INDEX = 0
    }

    /**
     * This is set only when the intent type is exactly text/plain. It decides whether
     * onChannelSelected posts text or uploads files.
     */
    private var isTextShare = false

    val adapter = ShareChannelAdapter(ArrayList(), ArrayList(), this)
    /**
     * This is set on channel selection and serves as both the upload destination and the prefix of
     * every attachment path, so a whole batch shares one folder.
     */
    private var location: String = ""
    /**
     * This is assigned only in the file branch of onChannelSelected, which is the only place
     * uploads start, so it is set before onUploadFinished reads it.
     */
    private lateinit var attachments: JSONArray
    private val filesToUpload = ArrayList<File>()
    /**
     * For a text share this holds the shared text, and onChannelSelected appends the typed note to
     * it.
     */
    private var messageText = ""

    /**
     * This is assigned before either post or any upload starts, and both the text post and the
     * post after the last upload read its id.
     */
    private lateinit var selectedChannel: Channel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share)

        val intent = this.intent
        // The intent may carry a single URI in data with no clip data. Wrapping that URI in a
        // one-item ClipData lets the file branch below read from one source.
        if (intent.clipData == null && (intent.data != null)) {
            val clipDescription = ClipDescription("", arrayOf())
            val item = ClipData.Item(intent.data)
            intent.clipData = ClipData(clipDescription, item)
        }

        // Any other type, including a null type, goes through file extraction. If neither clip
        // data nor data was present, the !! throws inside the try, so the error toast shows and
        // the file list stays empty.
        val isTextUpload = intent.type == "text/plain"
        if (!isTextUpload) {
            try {
                filesToUpload.addAll(FileUtils.getFilesFromClip(this, intent.clipData!!))
            } catch (e: Exception) {
                this.toast(getString(R.string.file_list_error))
            }
        } else {
            isTextShare = true
            // When there is no EXTRA_TEXT, the message falls back to an empty string.
            messageText = intent.extras?.get(Intent.EXTRA_TEXT)?.toString() ?: ""
        }

        // The preview depends on what was shared: text, one file, or several files. With no files,
        // none of the branches changes the views.
        if (isTextShare) {
            findViewById<ImageView>(R.id.share_file_icon).setImageDrawable(
                AppCompatResources.getDrawable(
                    this,
                    R.drawable.ic_txt
                )
            )
            findViewById<TextView>(R.id.share_file_name).text = messageText
            findViewById<TextView>(R.id.share_file_details).visibility = View.GONE
        } else if (filesToUpload.size == 1) {
            if (FileUtils.isImageFile(filesToUpload[0].extension)) {
                // An image gets a thumbnail whose corner radius is five times the screen density
                // rounded to a whole number. Other files get an icon for their type.
                Glide.with(this).load(filesToUpload[0]).apply(
                    RequestOptions().transform(
                        MultiTransformation(
                            RoundedCornersTransformation(this.resources.displayMetrics.density.roundToInt() * 5, 0),
                            CenterCrop()
                        )
                    )
                )
                    .into(findViewById<ImageView>(R.id.share_file_icon))
            } else {
                findViewById<ImageView>(R.id.share_file_icon).setImageDrawable(
                    AppCompatResources.getDrawable(
                        this,
                        FileUtils.getFileIcon(filesToUpload[0].extension)
                    )
                )
            }

            findViewById<TextView>(R.id.share_file_name).text = filesToUpload[0].name
            findViewById<TextView>(R.id.share_file_details).text =
                FileUtils.formatFileSize(filesToUpload[0].length())
        } else if (filesToUpload.size > 1) {
            // The size shown is the sum of every file's length. For example, files of 1000 and 500
            // bytes are shown as the formatted size of 1500.
            var totalSize: Long = 0
            filesToUpload.forEach { totalSize += it.length() }
            // The label shows the first file's name and the count of the other files, so three
            // files show the first name and 2.
            findViewById<TextView>(R.id.share_file_name).text = getString(
                R.string.files_extra_selected_detail,
                filesToUpload[0].name,
                filesToUpload.size - 1
            )
            findViewById<TextView>(R.id.share_file_details).text =
                FileUtils.formatFileSize(totalSize)

            // The thumbnail comes only from the first file. When that file is not an image, the
            // text icon is shown instead of a type-specific icon.
            if (FileUtils.isImageFile(filesToUpload[0].extension)) {
                Glide.with(this).load(filesToUpload[0]).apply(
                    RequestOptions().transform(
                        MultiTransformation(
                            RoundedCornersTransformation(this.resources.displayMetrics.density.roundToInt() * 5, 0),
                            CenterCrop()
                        )
                    )
                )
                    .into(findViewById<ImageView>(R.id.share_file_icon))
            } else {
                findViewById<ImageView>(R.id.share_file_icon).setImageDrawable(
                    AppCompatResources.getDrawable(
                        this,
                        R.drawable.ic_txt
                    )
                )
            }
        }

        // indexOfFirst returns -1 when no file matches, so any index from 0 up means at least one
        // file is too large.
        val invalidFileSizeIndex = filesToUpload.indexOfFirst { it.length() > Int.MAX_VALUE }
        // Files larger than Int.MAX_VALUE bytes are rejected.
        if (invalidFileSizeIndex > -1) {
            this.toast(getString(R.string.file_size_error))
            // Returning right after finish keeps the login refresh below from starting for a
            // rejected share.
            finish()
            return
        }

        findViewById<View>(R.id.share_loader).visibility = View.VISIBLE
        val sharedPref = getSharedPreferences(packageName, Context.MODE_PRIVATE)
        // The saved user is read as JSON from preferences named after the package. A blank value
        // means no stored login.
        val jsonData = sharedPref?.getString("USER_PREF", "") ?: ""

        if (jsonData.isNotBlank()) {
            // The parsed user becomes AppState.user. Its token is passed to ASNetwork before
            // userLoginRefresh is called, so the refresh happens after the token is in place.
            val user = Moshi.Builder().build().adapter(User::class.java).fromJson(jsonData)
            AppState.user = user!!
            ASNetwork.addTokenInterceptor(user.token!!)
            ASNetwork.userLoginRefresh(ShareLoginCallback(this))
        } else {
            // Without a stored user, the loader is hidden and a login error is shown instead of
            // refreshing.
            findViewById<View>(R.id.share_loader).visibility = View.GONE
            this.snack(getString(R.string.generic_login_error))
        }
    }

    override fun onChannelSelected(channel: Channel) {
        // Files go under the channel's "files" root, or under /attachments when channelRoots is
        // null or has no "files" root.
        location = channel.channelRoots?.firstOrNull { it.type == "files" }?.location ?: "/attachments"
        selectedChannel = channel
        if (isTextShare) {
            // The typed note is added on a new line only when it is not blank. For example, shared
            // text "link" with the note "see this" becomes "link\nsee this".
            if (findViewById<TextInputEditText>(R.id.share_message_text).text.toString()
                    .isNotBlank()
            ) {
                messageText += "\n" + findViewById<TextInputEditText>(R.id.share_message_text).text
            }

            // Text is posted with an empty attachment array. The activity finishes whether the
            // post succeeds or fails.
            ASNetwork.postMessage(
                selectedChannel.id!!,
                messageText,
                null,
                JSONArray(),
                object : Callback<PostMessageResponse> {
                    override fun onFailure(
                        call: Call<PostMessageResponse>,
                        throwable: Throwable,
                    ) {
                        (this@ShareActivity).toast(getString(R.string.send_message_error))
                        finish()
                    }

                    override fun onResponse(
                        call: Call<PostMessageResponse>,
                        response: Response<PostMessageResponse>,
                    ) {
                        // A response that is not successful takes the same path as a network
                        // failure, through onFailure.
                        if (!response.isSuccessful) {
                            onFailure(call, Throwable())
                        } else {
                            finish()
                        }
                    }
                })
        } else {
            // fileQueue is the same list as AppState.pendingFiles, so the files added here are the
            // ones onUploadFinished walks through.
            val fileQueue = AppState.pendingFiles
            attachments = JSONArray()

            // Paths are built from the file names alone, before any upload runs. With location
            // "/attachments" and a file "a.png", the entry is "/attachments/a.png".
            filesToUpload.forEach {
                attachments.put(location + "/" + it.name)
            }
            fileQueue.addAll(filesToUpload)

            findViewById<View>(R.id.share_loader).visibility = View.VISIBLE

            // The queue is empty when no files were extracted, for example after a clip read
            // error. In that case an upload error is shown and the activity stays open.
            if (fileQueue.isNotEmpty()) {
                showTransferSnackbar(this)
                // Only the first queued file starts here. onUploadFinished starts the rest one at a
                // time.
                FileUploader.uploadFile(
                    fileQueue[0],
                    location,
                    createProgressListener(this),
                    this
                )
            } else {
                this.snack(getString(R.string.upload_error))
            }
        }
    }

    /**
     * The upload queues, the position and the syncing flag live in AppState, shared beyond this
     * activity. Resetting them on destroy means the next share starts at position 0 with empty
     * queues.
     */
    override fun onDestroy() {
        AppState.pendingFiles.clear()
        AppState.uploadQueue.clear()
        AppState.pendingCount = 0
        AppState.syncing = false

        super.onDestroy()
    }

    /**
     * FileUploader calls this through UploadCallback after each file, so it both advances the
     * queue and ends the batch.
     */
    override fun onUploadFinished(success: Boolean) {
        // A failed upload cancels the whole batch. The queues and position are reset and no message is
        // posted.
        if (!success) {
            filesToUpload.clear()
            AppState.pendingFiles.clear()
            AppState.uploadQueue.clear()
            AppState.pendingCount = 0
            this.hideTransfer()
            this.toast(getString(R.string.upload_error))
            finish()
        } else {
            val fileQueue = AppState.pendingFiles

            // pendingCount indexes pendingFiles. While it is below the last index, the next
            // file is uploaded; with 3 files, positions 1 and 2 follow position 0.
            if (AppState.pendingCount < fileQueue.size - 1) {
                // The position is incremented before the upload, so pendingCount always points at
                // the file in flight.
                AppState.pendingCount++
                updateUploadTransfer(this, true)
                FileUploader.uploadFile(
                    fileQueue[AppState.pendingCount],
                    location,
                    createProgressListener(this),
                    this
                )
            } else {
                // After the last file, the transfer display is finished and one message carrying
                // every attachment path is posted.
                this.finishTransfer(false)
                // The message body is the typed note only, which may be blank, and the attachments
                // array is the one built in onChannelSelected.
                ASNetwork.postMessage(
                    selectedChannel.id!!,
                    findViewById<TextInputEditText>(R.id.share_message_text).text.toString(),
                    null,
                    attachments,
                    object : Callback<PostMessageResponse> {
                        override fun onFailure(
                            call: Call<PostMessageResponse>,
                            throwable: Throwable,
                        ) {
                            (this@ShareActivity).toast(getString(R.string.send_message_error))
                            finish()
                        }

                        override fun onResponse(
                            call: Call<PostMessageResponse>,
                            response: Response<PostMessageResponse>,
                        ) {
                            // As in the text post, a response that is not successful goes through
                            // onFailure, which shows an error and finishes the activity.
                            if (!response.isSuccessful) {
                                onFailure(call, Throwable())
                            } else {
                                finish()
                            }
                        }
                    })
            }
        }
    }
}
