/*
 * Collects log lines inside a coroutine actor that alone owns the buffer, so adds and flushes are
 * handled one at a time in send order. A flush returns every line sent before it and none sent
 * after it.
 */
package com.drabenex.xmediator.core.domain.papertrail

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.actor

class PaperTrailActor(scope: CoroutineScope) {

    sealed class Command

    class LogLine(val message: String) : Command()

    class FlushRequest(
        val completable: CompletableDeferred<List<String>>,
    ) : Command()

    // Buffers logged lines; a flush request receives a copy of them and empties the buffer.
    val channel: SendChannel<Command> = scope.actor {
        val lines = mutableListOf<String>()
        for (command in channel) {
            when (command) {
                is LogLine -> lines.add(command.message)
                is FlushRequest -> {
                    // Hands out a copy because the buffer itself is cleared next and keeps
                    // collecting new lines.
                    command.completable.complete(lines.toMutableList())
                    lines.clear()
                }
            }
        }
    }

    suspend fun flush(): List<String> = CompletableDeferred<List<String>>()
        .also { channel.send(FlushRequest(it)) }
        .await()
}
