package io.github.quatetix.passwords

import okhttp3.Call
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

// A stop boundary for sync work: once cancelled, checks fail and in-flight
// calls are cancelled instead of being waited for.
class VaultNetworkWork {
    private val stopped = CountDownLatch(1)
    private val gate = Any()
    private val calls = linkedSetOf<Call>()

    fun check() {
        // A zero count means cancel() has run; this is the only stopped state and it never resets.
        if (stopped.count == 0L) throw VaultError("locked", "Sync was cancelled when the vault locked. Unlock and retry.")
    }

    // No new call may be registered after cancel() begins. Removing on completion
    // keeps repeated syncs from retaining old OkHttp calls.
    fun <T> withCall(call: Call, body: (Call) -> T): T {
        synchronized(gate) { check(); calls.add(call) }
        try { check(); return body(call) } finally { synchronized(gate) { calls.remove(call) } }
    }

    fun pause(milliseconds: Long) {
        // await() returns early as soon as cancel() is called.
        stopped.await(milliseconds, TimeUnit.MILLISECONDS)
        check()
    }

    fun cancel() {
        // Counting down inside the gate means any withCall that enters afterwards fails its check,
        // so the snapshot holds every call that can still run.
        val active = synchronized(gate) { stopped.countDown(); calls.toList() }
        // Calls are cancelled outside the lock so a slow cancel cannot block withCall's cleanup.
        active.forEach(Call::cancel)
    }
}
