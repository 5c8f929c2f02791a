/*
 * Tests VaultModel's rules with a worker that queues tasks instead of running them. A test can act
 * while a request is still pending, then run it with step. Step drains the queue and idles the
 * main looper in turns until neither adds work, since a reply handled on the main thread may queue
 * another task.
 */
package io.github.quatetix.passwords.ui

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import io.github.quatetix.passwords.MASTER
import io.github.quatetix.passwords.Request
import java.util.concurrent.AbstractExecutorService
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The model's rules the app's jobs rest on, with its worker run step by step. */
@RunWith(RobolectricTestRunner::class)
class VaultModelTest {
    /**
     * An executor that only records tasks; shutdown and termination do nothing, and
     * awaitTermination reports success.
     */
    private class StepWorker : AbstractExecutorService() {
        val tasks = ArrayDeque<Runnable>()
        override fun execute(command: Runnable) { tasks += command }
        override fun shutdown() {}
        override fun shutdownNow() = mutableListOf<Runnable>()
        override fun isShutdown() = false
        override fun isTerminated() = false
        override fun awaitTermination(timeout: Long, unit: TimeUnit) = true
    }

    private val worker = StepWorker()
    private val model = VaultModel(ApplicationProvider.getApplicationContext<Application>(), worker)

    private fun step() {
        do {
            while (worker.tasks.isNotEmpty()) worker.tasks.removeFirst().run()
            shadowOf(Looper.getMainLooper()).idle()
        } while (worker.tasks.isNotEmpty())
    }

    /**
     * Runs the model's startup work, then the two-argument unlock and its reply, so each test
     * starts with a created vault.
     */
    private fun created() = step().also { model.unlock(MASTER, MASTER); step() }

    @Test fun aReplyThatArrivesAfterLockIsDropped() {
        created()
        model.lock()
        model.unlock(MASTER)
        assertTrue(model.busy)
        // Locking while the unlock is still queued means its reply, run by step, must not unlock
        // the vault.
        model.lock()
        step()
        assertFalse(model.state.unlocked)
        assertEquals("Vault locked.", model.message)
    }

    @Test fun aSecondRequestWhileBusyIsDropped() {
        created()
        var calls = 0
        model.run(Request("status"), after = { calls++ })
        // Arrives while the first request is pending, so it is dropped: only the first after runs
        // (calls is 1) and no password is generated.
        model.run(Request("generate"), after = { calls += 10 })
        step()
        assertEquals(1, calls)
        assertEquals("", model.generated)
    }

    @Test fun anImportChosenWhileLockedWaitsForUnlock() {
        created()
        model.lock()
        // While locked, the chosen CSV is kept and reviewed after unlock, with its one login
        // counted as new.
        model.selectImport { "Title,URL,Username,Password\nMail,https://mail.example,me,pw\n".byteInputStream() }
        assertEquals("Unlock your vault to review the selected Apple Passwords CSV.", model.message)
        model.unlock(MASTER)
        step()
        assertNotNull(model.importReview)
        assertEquals(1, model.importReview!!.added)
    }
}
