package com.daltetix.qipao.ui

/** 控制样式说明：徽标及各功能的用法文案 */
data class ControlStyleGuideSpec(
    val badge: String,
    val fastTranslateHow: String,
    val singleAiRefineHow: String,
    val inputAiPolishHow: String,
)
