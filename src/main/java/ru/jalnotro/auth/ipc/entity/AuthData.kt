package ru.jalnotro.auth.ipc.entity

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.parcelize.Parcelize

/**
 * What a successful sign-in hands back over IPC; AuthResult carries it as a nested Parcelable.
 */
@Parcelize
data class AuthData(
	@SerializedName("token") val token: String?
) : Parcelable
