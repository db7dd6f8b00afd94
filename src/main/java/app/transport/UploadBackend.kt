package app.transport

import app.support.EncoderHolder

/**
 * The upload backend's settings: its read timeout (ms) and request encoding.
 */
class UploadBackend(val readTimeout: Int, val encoder: EncoderHolder)
