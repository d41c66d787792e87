/*
 * Parses a small text descriptor built from name[value]name markers into an UpdateConfig and
 * compares its version with the installed one. parse rejects oversized text, a switch field other
 * than 开, an unparseable version, and any address that is not an http or https URI with a host and
 * no user info. Missing notes fall back to a default text. isNewerThan hands both versions to
 * NumericVersion and answers false when either one fails to parse.
 */
package com.github.kr328.clash.updates

import java.net.URI
import java.util.Locale
import java.util.regex.Pattern

data class UpdateConfig(
    val version: String,
    val notes: String,
    val address: String,
) {
    fun isNewerThan(installedVersion: String?): Boolean {
        val remote = NumericVersion.parse(version) ?: return false
        val installed = NumericVersion.parseInstalled(installedVersion) ?: return false
        return remote > installed
    }

    companion object {
        const val MAX_CONFIG_BYTES = 64 * 1024

        private fun parseField(
            content: String,
            name: String,
            fallbackName: String = name,
        ): String? {
            // The value sits between name[ and ]fallbackName and is matched lazily, so for example
            // 版本号[1.2]版本号 yields 1.2, and DOT_MATCHES_ALL lets a value span lines.
            val pattern =
                Pattern.quote(name) + "\\[(.*?)\\]" +
                    Pattern.quote(fallbackName)

            return Regex(pattern, setOf(RegexOption.DOT_MATCHES_ALL))
                .find(content)
                ?.groupValues
                ?.get(1)
                ?.trim()
        }

        fun parse(content: String): UpdateConfig? {
            // The limit is checked against the string's char count.
            if (content.length > MAX_CONFIG_BYTES) return null
            if (parseField(content, "更新") != "开") return null

            val version =
                parseField(content, "版本号")
                    ?.removeSuffix("开")
                    ?.removeSuffix("关")
                    ?.trim()
                    ?: return null
            val parsedVersion = NumericVersion.parse(version) ?: return null

            var address = parseField(content, "更新地址") ?: return null
            if (address.length > 4096 || address.any {
                    it.isWhitespace() || it.isISOControl()
                }) {
                return null
            }
            val uri =
                try {
                    URI(address)
                } catch (_: Exception) {
                    return null
                }
            if (uri.scheme?.lowercase(Locale.ROOT) !in
                setOf("http", "https")
            ) {
                return null
            }
            if (uri.host.isNullOrEmpty() || uri.userInfo != null) return null
            // toASCIIString percent-encodes any non-ASCII characters, so the stored address is
            // ASCII only.
            address = uri.toASCIIString()

            // Notes are tried first as 更新内容[...]内容更新, then as 更新内容[...]更新内容, and otherwise the
            // default text is used.
            val notes =
                parseField(content, "更新内容", "内容更新")
                    ?: parseField(content, "更新内容")
                    ?: "暂无更新说明"

            return UpdateConfig(
                version = parsedVersion.toString(),
                notes = notes,
                address = address,
            )
        }
    }
}
