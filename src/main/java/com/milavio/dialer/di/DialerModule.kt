package com.milavio.dialer.di

import com.milavio.dialer.ui.CallViewModel
import org.koin.androidx.viewmodel.dsl.viewModelOf
import org.koin.dsl.module

val dialerModule = module {
    viewModelOf(::CallViewModel)
}
