/*
 * Holds the fixed display text and resource ids that describe one wizard step.
 */
package com.daltetix.qipao.ui

internal data class QuantumWizardStepMeta(
  val index: Int,
  val codeTag: String,
  val shortTab: String,
  val title: String,
  val subtitle: String,
  val voiceScript: String,
  val voiceResId: Int,
  val videoResId: Int,
)
