package com.lanvovia.iptv.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One saved playlist. server, username and password hold CredentialCrypto ciphertext once stored.
 */
@Entity(tableName = "saved_accounts")
data class AccountEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val label: String,
    val server: String,
    val username: String,
    val password: String,
    val last_used: Long,
    val expires_at: Long?,
    val last_updated: Long,
)
