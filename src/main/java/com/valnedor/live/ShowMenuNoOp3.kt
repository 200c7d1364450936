package com.valnedor.live

internal val showMenuNoOp3: () -> Unit = {}
