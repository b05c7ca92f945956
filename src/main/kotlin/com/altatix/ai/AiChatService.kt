/*
 * Contract for reaching a chat model supplied by the host. settings reports availability, and chat
 * sends one LangChain4j request under a feature name and suspends until the reply arrives.
 */
package com.altatix.ai

import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse

/**
 * A chat model, handed in by the library's caller; [feature] names the job that asks.
 */
interface AiChatService {
    fun settings(): AiSettings

    suspend fun chat(feature: String, request: ChatRequest): ChatResponse
}

/** [available] is false while no model provider is chosen (AI is off). */
data class AiSettings(val available: Boolean)
