/*
 * Replies with JSON that pairs each endpoint id in the last user message with its method, its path
 * and its first code line that is not an annotation.
 */
package com.altatix.ai

import com.altatix.client.Json
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse

/**
 * A stand-in for a chat model provider (none can be had in tests). It answers a chat request by
 * reading the endpoints sent in it and describing each from its method, path and code.
 * [available] false says that AI is off; [edit] alters the reply before it is sent back, and
 * [requests] keeps each request asked.
 */
class EndpointChatStandIn(
    private val available: Boolean = true,
    private val edit: (String) -> String = { it },
) : AiChatService {
    val requests = mutableListOf<ChatRequest>()

    override fun settings() = AiSettings(available)

    override suspend fun chat(feature: String, request: ChatRequest): ChatResponse {
        requests += request
        val endpoints = Json.mapper.readTree(request.messages().filterIsInstance<UserMessage>().last().singleText())
        val reply = endpoints.values().map { endpoint ->
            val code = endpoint["code"].asString().lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() && !it.startsWith("@") }
            val route = "${endpoint["method"].asString()} ${endpoint["path"].asString()}"
            mapOf("id" to endpoint["id"].asString(), "description" to listOfNotNull(route, code).joinToString(", in "))
        }
        return ChatResponse.builder().aiMessage(AiMessage.from(edit(Json.write(reply)))).build()
    }
}
