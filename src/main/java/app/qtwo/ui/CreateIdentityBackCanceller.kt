/*
 * Cancels a held job when the lifecycle pauses or the effect is disposed.
 */
package app.qtwo.ui

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult

import kotlinx.coroutines.Job

internal class CreateIdentityBackCanceller(private val back: Job?) : LifecyclePauseOrDisposeEffectResult {
    /**
     * A null job makes this a no-op.
     */
    override fun runPauseOrOnDisposeEffect() { back?.cancel() }
}
