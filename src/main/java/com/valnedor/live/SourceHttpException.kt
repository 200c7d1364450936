/*
 * I/O failure carrying an HTTP status code, with message "HTTP <code>".
 */
package com.valnedor.live

import java.io.IOException

class SourceHttpException(val statusCode: Int) : IOException("HTTP $statusCode")
