package com.altatix.ai

/** A chat model could not be used; [code] says why (`AI_OFF`: no model provider is chosen). */
class AiServiceException(val code: String, override val message: String) : RuntimeException(message)
