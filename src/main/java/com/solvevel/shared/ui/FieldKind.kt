package com.solvevel.shared.ui

/** Semantic input kind. */
enum class FieldKind { TEXT, RAW, SECRET, DIGITS }
