/*
 * Build-order placeholder, not the app's screen: service/ starts ui.MainActivity by intent
 * while ui/MainActivity.kt cannot join the build before its screens do. Delete this file and its
 * <sourceDir> in pom.xml when ui/MainActivity.kt joins.
 */
package com.daltetix.qipao.ui

import android.app.Activity

class MainActivity : Activity()
