/*
 * The result type of adapter and waterfall calls: the helpers build either side, and mapSuccess,
 * onSuccess and flatMap pass an Error through unchanged.
 */
package com.drabenex.xmediator.core.domain.core

/** A result: Success with a value or Error with an error. Covariant in both. */
sealed class Either<out E, out T> {
    data class Success<out T>(val value: T) : Either<Nothing, T>()
    data class Error<out E>(val error: E) : Either<E, Nothing>()

    inline fun <R> mapSuccess(transform: (T) -> R): Either<E, R> = when (this) {
        is Success -> Success(transform(value))
        is Error -> this
    }

    /**
     * Returns the receiver itself, so calls can be chained.
     */
    inline fun onSuccess(action: (T) -> Unit): Either<E, T> = also { if (it is Success) action(it.value) }
}

fun <T> success(value: T): Either<Nothing, T> = Either.Success(value)

fun <E> error(error: E): Either<E, Nothing> = Either.Error(error)

/**
 * The JvmName keeps it from clashing on the JVM with the top-level success(value).
 */
@JvmName("toSuccess")
fun <T> T.success(): Either<Nothing, T> = Either.Success(this)

/**
 * Unlike mapSuccess, the transform may itself return an Error.
 */
inline fun <E, T, R> Either<E, T>.flatMap(transform: (T) -> Either<E, R>): Either<E, R> = when (this) {
    is Either.Success -> transform(value)
    is Either.Error -> this
}
