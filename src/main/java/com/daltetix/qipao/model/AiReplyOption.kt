/*
 * Immutable value pairing a tag with a foreign text and its Chinese meaning.
 */
package com.daltetix.qipao.model

data class AiReplyOption(
    val tag: String,
    val foreignText: String,
    val chineseMeaning: String
)
