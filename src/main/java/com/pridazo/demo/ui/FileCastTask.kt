package com.pridazo.demo.ui

import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import com.pridazo.sender.api.AirDevice
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Runs a file cast on a background coroutine: opens the session and the file descriptor,
 * then streams the file while this session is still current.
 *
 * [FileCastCleanup] runs non-cancellable with [ref] in every exit path: normal completion,
 * early return, an exception, or cancellation.
 */
internal class FileCastTask(
    private val gen: Int,
    private val app: Context,
    private val device: AirDevice,
    private val uri: Uri
) : suspend (CoroutineScope) -> Unit {

    /** Descriptor opened by [OpenPfd]; handed to [FileCastCleanup]. */
    val ref = Ref.ObjectRef<ParcelFileDescriptor>()

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val opened = withContext(Dispatchers.IO) { FileCastConnect(app, device).invoke(this) }
            if (opened == null) {
                CastEngine.fail(L10n.s.setupFail, gen); return
            }
            val (conn, ctrl) = opened
            // Stored in the shared ref before the null check, so the finally block hands over
            // whatever was opened even if a later step throws or is cancelled.
            ref.element = withContext(Dispatchers.IO) { OpenPfd(app, uri).invoke(this) }
            if (ref.element == null) {
                CastEngine.fail(L10n.s.openFail, gen); return
            }
            // Checked before muting the phone or reporting a start, so a stale task never changes
            // phone or status state.
            if (!scope.isActive || !CastEngine.casting || gen != CastEngine.sessionGen) {
                return // session was stopped or replaced during setup
            }
            CastEngine.mutePhone(app)
            CastEngine.onCastingStarted(device.name)
            val fd = ref.element!!.fileDescriptor
            withContext(Dispatchers.IO) { FileCastStream(conn, ctrl, fd, gen).invoke(scope) }
            // Report completion only while this session is still active and current.
            if (scope.isActive && CastEngine.casting && gen == CastEngine.sessionGen) {
                CastEngine.statusLine.value = L10n.s.playFinished
            }
        } catch (e: CancellationException) {
            throw e // cleanup still runs in the finally below
        } catch (t: Throwable) {
            // Runs only for non-cancellation errors, since the clause above rethrows cancellation
            // first; otherwise a normal stop would be reported as a cast error.
            CastEngine.fail(L10n.s.castError + t.message, gen)
        } finally {
            // NonCancellable lets cleanup suspend even after this coroutine is already cancelled.
            withContext(NonCancellable) { FileCastCleanup(app, gen, ref.element).invoke(this) }
        }
    }
}
