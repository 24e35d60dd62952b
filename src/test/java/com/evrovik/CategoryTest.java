/*
 * Robolectric tests for the soft and game tabs. They page through the app list with the footer
 * button, choose a category from the category list, and choose a second category while the first
 * one's page is still held back by the store stub. AppHost starts the app and drives the looper,
 * and AppHost.m_Store sets how slowly the stub answers.
 */
package com.evrovik;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evrovik.host.AppHost;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The soft and game tabs, their categories and their pages.
@RunWith(RobolectricTestRunner.class)
public class CategoryTest {

	@After
	public void fullSpeed() {
		// The delay lives on the shared store stub, so it is reset after each test to keep later
		// tests from running slowly.
		AppHost.m_Store.m_iListDelayMs = 0;
	}

	// Shows the category list with its button and chooses the row with that name.
	private static void choose(Activity page, String strName) throws Exception {
		ListView typeList = (ListView) page.findViewById(R.id.typelist);
		ListView softList = (ListView) page.findViewById(R.id.softlist);
		// More than one row means the categories have loaded.
		AppHost.idleUntil(() -> typeList.getAdapter().getCount() > 1);
		// The button swaps the views: the category list is shown and the app list hidden.
		page.findViewById(R.id.selectTypeBtn).performClick();
		assertEquals(View.VISIBLE, typeList.getVisibility());
		assertEquals(View.GONE, softList.getVisibility());
		int iPosition = 0;
		// Steps through the rows by their text until one equals strName.
		while (!((TextView) AppHost.row(typeList, iPosition).findViewById(R.id.text_item)).getText().toString().equals(strName)) {
			iPosition++;
		}
		typeList.performItemClick(AppHost.row(typeList, iPosition), iPosition, iPosition);
		assertEquals(View.GONE, typeList.getVisibility());
		assertEquals("当前分类:" + strName, ((TextView) page.findViewById(R.id.nowtype)).getText().toString());
	}

	// Chooses the category and waits until the list is rebuilt for it and its page has come.
	private static List<String> chooseCategory(Activity page, String strName) throws Exception {
		ListView softList = (ListView) page.findViewById(R.id.softlist);
		// The adapter behind the footer is kept so the test can tell when the list has been
		// rebuilt.
		Object before = ((HeaderViewListAdapter) softList.getAdapter()).getWrappedAdapter();
		choose(page, strName);
		View waitDiv = AppHost.footer(softList).findViewById(R.id.homefooterwaitdiv);
		// Both conditions are needed: the new adapter alone can appear before its rows arrive, and
		// a hidden wait area alone already holds for the old list.
		AppHost.idleUntil(() -> ((HeaderViewListAdapter) softList.getAdapter()).getWrappedAdapter() != before
				&& waitDiv.getVisibility() == View.GONE);
		return AppHost.titles(softList);
	}

	// A category chosen while the page of the one before is still on its way shows its own apps only.
	private static List<String> chooseAgainWhileAPageComes(Activity page, String strFirst, String strSecond) throws Exception {
		// Each list answer then takes 1500 ms; idling 1300 ms leaves the first category's page 200
		// ms from arriving when the second category is chosen.
		AppHost.m_Store.m_iListDelayMs = 1500;
		choose(page, strFirst);
		AppHost.idleFor(1300);
		return chooseCategory(page, strSecond);
	}

	@Test
	public void softTabPagesAllAppsToTheLastPageAndReloadsForACategory() throws Exception {
		EvrovikMainTab main = (EvrovikMainTab) AppHost.start();
		SoftPage page = main.GetSoftPage();
		ListView softList = (ListView) page.findViewById(R.id.softlist);
		// Four means three app rows plus the footer.
		AppHost.idleUntil(() -> softList.getAdapter().getCount() == 4);
		assertEquals(Arrays.asList("Star Notes", "Quick Scanner", "Music Box"), AppHost.titles(softList));
		// Seven apps in pages of three: the footer button fetches pages 2 and 3, then hides.
		View refreshDiv = AppHost.footer(softList).findViewById(R.id.homefooterrefreshdiv);
		for (int iRows : new int[] { 6, 7 }) {
			assertEquals(View.VISIBLE, refreshDiv.getVisibility());
			AppHost.footer(softList).findViewById(R.id.homepagerefreshbtn).performClick();
			// The count includes the footer, so 6 and 7 rows mean counts of 7 and 8.
			AppHost.idleUntil(() -> softList.getAdapter().getCount() == iRows + 1);
		}
		assertEquals(View.GONE, refreshDiv.getVisibility());
		// Index 6 is the seventh app, the one on page 3.
		assertEquals("File Keeper", AppHost.titles(softList).get(6));

		assertEquals(Arrays.asList("Music Box", "Video Lite"), chooseCategory(page, "影音娱乐"));
		assertEquals(Arrays.asList("Weather Pal", "City Bus"), chooseAgainWhileAPageComes(page, "系统工具", "生活实用"));
	}

	@Test
	public void gameTabReloadsForACategory() throws Exception {
		EvrovikMainTab main = (EvrovikMainTab) AppHost.start();
		GamePage page = main.GetGamePage();
		ListView softList = (ListView) page.findViewById(R.id.softlist);
		AppHost.idleUntil(() -> softList.getAdapter().getCount() == 4);
		assertEquals(Arrays.asList("Block Puzzle", "Word Quest", "Star Racer"), AppHost.titles(softList));
		assertEquals(Arrays.asList("Star Racer", "Tank Battle"), chooseCategory(page, "动作竞速"));
		assertEquals(Arrays.asList("Block Puzzle", "Word Quest"), chooseAgainWhileAPageComes(page, "动作竞速", "益智休闲"));
	}
}
