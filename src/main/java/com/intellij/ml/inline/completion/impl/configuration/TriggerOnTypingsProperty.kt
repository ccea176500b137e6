package com.intellij.ml.inline.completion.impl.configuration
