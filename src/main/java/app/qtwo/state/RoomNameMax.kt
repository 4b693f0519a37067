/*
 * Declares ROOM_NAME_MAX, which Java sees through the ChatRepositoryKt class.
 */
@file:JvmName("ChatRepositoryKt")

package app.qtwo.state

const val ROOM_NAME_MAX = 48
