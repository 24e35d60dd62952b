/*
 * Tests the search tab: keyword search with red highlighting and paging, the server's messages for
 * no match and for an empty keyword, and voice search. searchPage starts the app and switches to
 * tab 3, and search types a keyword and clicks the search button. The adapter counts include the
 * footer, through which paging is done, so each count is one more than the number of rows. A slow
 * list response from the store checks that a newer search is not mixed with the late page of an
 * older one. fullSpeed resets that delay after each test.
 */
package com.evrovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evrovik.host.AppHost;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

// Keyword and voice search.
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	/**
	 * Resets the list delay that the keyword test raises.
	 */
	@After
	public void fullSpeed() {
		AppHost.m_Store.m_iListDelayMs = 0;
	}

	private static SearchPage searchPage() throws Exception {
		EvrovikMainTab main = (EvrovikMainTab) AppHost.start();
		main.getTabHost().setCurrentTab(3);
		return main.GetSearchPage();
	}

	/**
	 * Setting the text and clicking is the whole search; the results arrive later on the app's
	 * threads.
	 */
	private static void search(SearchPage page, String strKeyword) {
		((EditText) page.findViewById(R.id.searchEdit)).setText(strKeyword);
		page.findViewById(R.id.searchBtn).performClick();
	}

	@Test
	public void keywordSearchHighlightsMatchesInRedAndPages() throws Exception {
		SearchPage page = searchPage();
		ListView list = (ListView) page.findViewById(R.id.softlist);
		search(page, "STAR");
		// Three items: two matching rows plus the footer.
		AppHost.idleUntil(() -> list.getAdapter().getCount() == 3);
		assertEquals(Arrays.asList("Star Notes", "Star Racer"), AppHost.titles(list));
		Spanned title = (Spanned) ((TextView) AppHost.row(list, 1).findViewById(R.id.title)).getText();
		// The match inside the title carries a foreground color span; 0xFFFF0000 is opaque red.
		ForegroundColorSpan span = title.getSpans(0, title.length(), ForegroundColorSpan.class)[0];
		assertEquals(0xFFFF0000, span.getForegroundColor());
		// Matching ignores case: the keyword "STAR" highlights "Star" as it is written in the
		// title.
		assertEquals("Star", title.subSequence(title.getSpanStart(span), title.getSpanEnd(span)).toString());
		// When all matches fit on one page, the footer's refresh area is hidden.
		assertEquals(View.GONE, AppHost.footer(list).findViewById(R.id.homefooterrefreshdiv).getVisibility());

		// Nine names hold an "e": three pages of three.
		search(page, "e");
		// First page: three rows plus the footer make four; the footer's button then loads the
		// second page, giving seven.
		AppHost.idleUntil(() -> list.getAdapter().getCount() == 4);
		AppHost.footer(list).findViewById(R.id.homepagerefreshbtn).performClick();
		AppHost.idleUntil(() -> list.getAdapter().getCount() == 7);
		// A third page is still left, so the footer still shows its refresh area.
		assertEquals(View.VISIBLE, AppHost.footer(list).findViewById(R.id.homefooterrefreshdiv).getVisibility());

		// A new search while the page of the last one is on its way from a slow server: its own matches only.
		AppHost.m_Store.m_iListDelayMs = 1500;
		search(page, "star");
		// When the second search is made after 300 ms, the first is still waiting on the 1500 ms
		// delay.
		AppHost.idleFor(300);
		search(page, "music");
		View waitDiv = AppHost.footer(list).findViewById(R.id.homefooterwaitdiv);
		// The wait area hides when loading ends, and the list must then hold only the second
		// search's match.
		AppHost.idleUntil(() -> waitDiv.getVisibility() == View.GONE);
		assertEquals(Arrays.asList("Music Box"), AppHost.titles(list));
	}

	@Test
	public void noMatchAndEmptyKeywordShowTheServersMessage() throws Exception {
		SearchPage page = searchPage();
		search(page, "zzz");
		// Both messages come from the server and are shown as toasts.
		AppHost.idleUntil(() -> "没有找到与[zzz]相关的应用!".equals(ShadowToast.getTextOfLatestToast()));
		search(page, "  ");
		AppHost.idleUntil(() -> "请输入搜索关键词!".equals(ShadowToast.getTextOfLatestToast()));
		// After these searches the list holds only its footer.
		assertEquals(1, ((ListView) page.findViewById(R.id.softlist)).getAdapter().getCount());
	}

	@Test
	public void voiceSearchSaysSoWithoutRecognizerAndFillsTheBoxWithTheChosenWords() throws Exception {
		SearchPage page = searchPage();
		page.findViewById(R.id.searchspeechBtn).performClick();
		// With no activity that handles the speech intent, a dialog says so and nothing is
		// started.
		assertNotNull(AppHost.dialog("在你的手机上没有找到语音识别引擎,所以暂时不能用语音识别输入法!"));

		ResolveInfo recognizer = new ResolveInfo();
		recognizer.activityInfo = new ActivityInfo();
		recognizer.activityInfo.packageName = "com.example.voice";
		recognizer.activityInfo.name = "com.example.voice.Recognize";
		// Registers a handler so that the speech intent now resolves.
		shadowOf(page.getPackageManager()).addResolveInfoForIntent(
				new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
		page.findViewById(R.id.searchspeechBtn).performClick();
		// The intent is started for a result by the main tab's activity, which hosts the search
		// page.
		Intent asked = shadowOf(AppHost.m_MainController.get()).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());

		Intent result = new Intent();
		result.putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("music", "music box")));
		// The result is delivered straight to the page with the request code it checks, as it
		// would come back from a recognizer.
		page.onActivityResult(1818918, Activity.RESULT_OK, result);
		AlertDialog chooser = AppHost.dialog();
		// Each recognized phrase becomes one item in the chooser, and picking one fills the search
		// box with it.
		assertEquals(2, chooser.getListView().getAdapter().getCount());
		shadowOf(chooser).clickOnItem(1);
		assertEquals("music box", ((EditText) page.findViewById(R.id.searchEdit)).getText().toString());
	}
}
