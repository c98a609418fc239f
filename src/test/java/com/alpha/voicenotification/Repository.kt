package com.alpha.voicenotification

import android.content.Context
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.alpha.voicenotification.db.ContactName
import com.alpha.voicenotification.db.TimerRepository
import org.robolectric.Shadows.shadowOf

/**
 * TimerRepository keeps its database for the whole run; each test starts with a new one, once the
 * writes that the test before started are done. The old one is left open: closing it while Room
 * opens it on another thread deadlocks.
 */
fun resetRepository() {
    settle {
        Thread.getAllStackTraces().values.none { stack -> stack.any { it.className.startsWith(TimerRepository::class.java.name) } }
    }
    val field = TimerRepository::class.java.getDeclaredField("database")
    field.isAccessible = true
    field.set(null, null)
}

/** Runs the main looper while the repository's threads work, until done() holds. */
fun settle(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}

/** The first list that a query of the repository gives. */
fun firstValue(live: LiveData<List<ContactName>>): List<ContactName> {
    var names: List<ContactName>? = null
    val observer = Observer<List<ContactName>> { names = it }
    live.observeForever(observer)
    settle { names != null }
    live.removeObserver(observer)
    return names!!
}

fun storedNames(context: Context) = firstValue(TimerRepository.getContactNames(context))

/** Stores the names one after another. */
fun store(context: Context, vararg contacts: ContactName) {
    for ((count, contact) in contacts.withIndex()) {
        TimerRepository.insertCustomItem(contact, context)
        settle { storedNames(context).size == count + 1 }
    }
}
