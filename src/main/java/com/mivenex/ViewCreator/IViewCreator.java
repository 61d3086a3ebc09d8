/*
 * Gives access to the Android view built for one configured item.
 */
package com.mivenex.ViewCreator;

import android.view.View;

/**
 * 配置界面中一个视图的创建者
 */
public interface IViewCreator {
	View getView();
}
