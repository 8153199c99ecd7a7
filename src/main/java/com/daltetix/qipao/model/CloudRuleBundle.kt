/*
 * Bundles a list of app adapter rules with a version and update string.
 */
package com.daltetix.qipao.model

data class CloudRuleBundle(
    val version: Int,
    val updatedAt: String,
    val rules: List<AppAdapterRule>
)
