/*
 * Turns a list-loading failure into a short Chinese message for the user, checking types in order
 * and taking the first match. HTTP codes other than 403 and 404 are shown as they are, e.g. 500;
 * unmatched exceptions get a generic message.
 */
package com.valnedor.live

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

object ChannelLoadError {
    fun describe(error: Throwable): String = when (error) {
        is SourceHttpException -> when (error.statusCode) {
            403 -> "源站拒绝访问（HTTP 403）"
            404 -> "列表地址不存在（HTTP 404）"
            else -> "源站返回 HTTP ${error.statusCode}"
        }
        is SocketTimeoutException -> "连接超时，请检查网络或稍后重试"
        is UnknownHostException -> "无法解析源站域名，请检查地址和网络"
        is ConnectException -> "无法连接源站"
        is SSLException -> "源站安全连接失败"
        is IllegalArgumentException -> "列表地址或格式无效"
        else -> "读取列表失败，请检查直播源"
    }
}
