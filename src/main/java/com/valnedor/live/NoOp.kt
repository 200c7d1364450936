/*
 * Shared function value whose invocation does nothing and returns Unit.
 */
package com.valnedor.live

internal val noOp: () -> Unit = {}
