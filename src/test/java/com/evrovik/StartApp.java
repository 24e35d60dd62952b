package com.evrovik;

import android.app.Activity;
import android.widget.ListView;

import com.evrovik.host.AppHost;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: runs the app in its host against the store stand-in, prints what
 * the home tab shows and writes a screenshot to target/start-screenshot.png. Not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Activity main = AppHost.start();
		EvrovikMainTab tab = (EvrovikMainTab) main;
		HomePage home = tab.GetHomePage();
		AppHost.idleUntil(() -> home.m_RecommendSoftListAdapter.getCount() > 0
				&& home.m_MustHaveSoftListAdapter.getCount() > 0 && home.m_NewSoftListAdapter.getCount() > 0);
		AppHost.idleFor(500);
		File file = new File("target/start-screenshot.png");
		AppHost.screenshot(main, file);
		String[][] lists = { { "推荐", "listRecommend" }, { "必备", "listMustHas" }, { "最新", "listNewSoft" } };
		int[] ids = { R.id.listRecommend, R.id.listMustHas, R.id.listNewSoft };
		for (int i = 0; i < ids.length; i++) {
			ListView list = (ListView) home.findViewById(ids[i]);
			System.out.println("== " + lists[i][0]);
			for (int row = 0; row < list.getAdapter().getCount() - list.getFooterViewsCount(); row++) {
				System.out.println("   " + AppHost.texts(list.getAdapter().getView(row, null, list)));
			}
		}
		System.out.println("screenshot: " + file.getAbsolutePath());
	}
}
