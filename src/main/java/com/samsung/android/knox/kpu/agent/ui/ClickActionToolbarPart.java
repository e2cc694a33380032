// Library role that R8 merged into ClickAction: appcompat Toolbar's collapse-button lambda (collapses
// the expanded action view), moved here from ClickAction's default case as it was. It needs Toolbar
// internals the build does not have (the real Toolbar does this itself): this file stays out of the build.
package com.samsung.android.knox.kpu.agent.ui;

import android.view.KeyEvent;

import androidx.appcompat.widget.Toolbar;

import menu.ActionMenuItem;

import app.core.ExpandedActionHolder;

final class ClickActionToolbarPart {
    static void onClick(KeyEvent.Callback callback) {
        ExpandedActionHolder expandedActionHolder;

        ActionMenuItem actionMenuItem;


        if (((Toolbar) callback).O == null) {
            expandedActionHolder = null;
        } else {
            expandedActionHolder = ((Toolbar) callback).O;

        }

        if (expandedActionHolder == null) {
            actionMenuItem = null;
        } else {
            actionMenuItem = expandedActionHolder.menuItem;
        }
        if (actionMenuItem != null) {
            actionMenuItem.collapseActionView();

            return;
        }

    }
}
