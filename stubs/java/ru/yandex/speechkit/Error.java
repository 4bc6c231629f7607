/*
 * Stand-in for the speech SDK's recognition errors (the SDK is outside code and not rebuilt here):
 * the errors the recognizer screen tells apart.
 */
package ru.yandex.speechkit;

public enum Error {
    ERROR_NOT_AVAILABLE,
    ERROR_CANCELED,
    ERROR_NETWORK,
    ERROR_SERVER,
    ERROR_NO_SPEECH
}
