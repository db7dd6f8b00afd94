/*
 * Turns accessibility nodes into log-style lines and filters texts for keywords. readScreen emits
 * a header with the full line count, followed by at most 120 node lines. chunkTexts keeps
 * deduplicated texts that pass NodeTextMapper mode 0.
 */
package accessibility.screen

import app.orderhistory.NodeInfoWithBounds

internal object ScreenReader {
    fun readScreen(event: String?, nodes: List<NodeInfoWithBounds>): List<String> {
        val result = mutableListOf<String>()
        for ((index, node) in nodes.withIndex()) {
            val lines = buildList {
                val text = node.text?.toString()?.trim()
                if (!text.isNullOrBlank()) add(describeNode(index, node, "text", text))
                val desc = node.contentDescription?.toString()?.trim()
                // The description is skipped when it equals the node's text as stored, without
                // trimming.
                if (!desc.isNullOrBlank() && desc != node.text) add(describeNode(index, node, "desc", desc))
            }
            result.addAll(lines)
        }
        // The count covers all lines, even those cut off by take(120).
        return listOf("ScreenRead $event count=${result.size}") + result.take(120)
    }

    fun chunkTexts(texts: List<String>): List<String> {
        val keywordFilter = NodeTextMapper(0)
        return texts
            .asSequence()
            .map { it.replace(Regex("\\s+"), " ").trim() }
            .filter { it.length in 2..220 }
            .filter { keywordFilter(it) as Boolean }
            .distinct()
            .take(80)
            .toList()
    }

    fun describeNode(index: Int, node: NodeInfoWithBounds, src: String, value: String): String =
        "#$index y=${node.boundsTop} b=${node.boundsText} cls=${node.simpleClassName} id=${node.simpleViewId} src=$src value=${value.replace("\r", " ").replace("\n", " / ").replace(Regex("\\s+"), " ").trim()}"

}
