// Stand-in for the chat SDK's exception (the SDK is outside code with a chat server that can't be
// had here).
package ru.eltebex.common_sdk.entity.exceptions

class EltebexDataNotFoundException(message: String) : Exception(message)
