package com.alpha.voicenotification.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A sender name for the contact filter. The name is unique, so a second insert of it fails; a new
 * name starts selected, which NLService reads as enabled.
 */
@Entity(indices = [Index(value = ["name"], unique = true)])
class ContactName() {
    @PrimaryKey(autoGenerate = true)
    var id: Int = 0
    var isBlacklist: Boolean = false
    var isSelected: Boolean = true
    var name: String? = null

    constructor(name: String) : this() {
        this.name = name
    }
}
