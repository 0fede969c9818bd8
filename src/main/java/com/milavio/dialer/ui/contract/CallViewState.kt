package com.milavio.dialer.ui.contract

import com.milavio.dialer.ui.CallState
import com.milavio.libraries.core.compose.BaseViewState

data class CallViewState(val callState: CallState) : BaseViewState
