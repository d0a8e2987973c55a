package dev.belvovik.mobile.ui.thread
