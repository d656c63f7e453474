/*
 * Base activity that, after the parent's onCreate, shows a back arrow in the action bar, recolors
 * the app bar and toolbar title, then styles the status bar through ImmersionBar.
 */
package com.galnetra.android.activities

import android.alibaba.support.base.activity.ParentSecondaryActivity
import android.os.Bundle
import android.view.ViewGroup

import androidx.appcompat.widget.Toolbar

import com.galnetra.android.app.R
import com.alibaba.intl.android.material.bar.ImmersionBar

import unnamed.ThemeUtils

open class BaseParentSecondaryActivity : ParentSecondaryActivity() {
    /**
     * Subclasses override this to turn on ImmersionBar's fitsSystemWindows; it is read once,
     * during onCreate.
     */
    open fun needFitsSystemWindows(): Boolean {
        return false
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        changeToolbarStyle()
        renderImmersionState()
    }

    private fun changeToolbarStyle() {
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setHomeAsUpIndicator(R.drawable.ic_back)
        }
        findViewById<ViewGroup>(R.id.appbar)?.setBackgroundColor(resources.getColor(R.color.accio_surface_1))
        findViewById<ViewGroup>(R.id.toolbar)?.let {
            // The title color is set only when the toolbar view is a Toolbar.
            if(it is Toolbar){
                it.setTitleTextColor(resources.getColor(R.color.accio_on_primary))
            }
        }
    }

    private fun renderImmersionState() {
        val bar = ImmersionBar.with(this)
        bar.fitsSystemWindows(needFitsSystemWindows())
            .statusBarColor(R.color.accio_surface_1)
            .statusBarDarkFont(!ThemeUtils.isDarkMode())
        bar.init()
    }
}
