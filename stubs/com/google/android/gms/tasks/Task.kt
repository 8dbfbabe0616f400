// Stand-in for Play services' Task: one already finished with its result, so a listener is called at once.
package com.google.android.gms.tasks

class Task<T>(val result: T) {
    val isSuccessful = true
    val exception: Exception? = null

    /**
     * Calls the listener at once, unlike Play services, which posts it to the main thread.
     */
    fun addOnCompleteListener(listener: OnCompleteListener<T>) = apply { listener.onComplete(this) }
}

fun interface OnCompleteListener<T> { fun onComplete(task: Task<T>) }
