/*
 * Drives the home tab against the store server that AppHost starts, waiting on the three list
 * adapters before it reads their titles, switches between them with the radio buttons and steps
 * back with the back key. The failed-load test sets the JVM's HTTP proxy port to 1 so the list
 * requests fail, then restores the real port through serverUp before it taps the footer's refresh
 * button. serverUp also runs after every test, so a test that changes the proxy port still leaves
 * it correct for the next one. The last test calls the list JSON parser directly with unreadable
 * and minimal input.
 */
package com.evrovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;

import com.common.CommonOperation;
import com.evrovik.host.AppHost;
import com.solvaza.ApkListResut;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The home tab's three lists, and a load that fails.
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/**
	 * Runs after each test and points the proxy back at the store's port, which the failed-load
	 * test changes.
	 */
	@After
	public void serverUp() {
		System.setProperty("http.proxyPort", "" + AppHost.m_iPort);
	}

	@Test
	public void listsComeFromServerRadiosSwitchAndBackStepsBack() throws Exception {
		EvrovikMainTab main = (EvrovikMainTab) AppHost.start();
		HomePage home = main.GetHomePage();
		// All three lists load on the app's threads, so waiting on only one would let the later
		// assertions race the other two loads.
		AppHost.idleUntil(() -> home.m_RecommendSoftListAdapter.getCount() > 0
				&& home.m_MustHaveSoftListAdapter.getCount() > 0 && home.m_NewSoftListAdapter.getCount() > 0);
		ListView listRecommend = (ListView) home.findViewById(R.id.listRecommend);
		ListView listMustHas = (ListView) home.findViewById(R.id.listMustHas);
		ListView listNewSoft = (ListView) home.findViewById(R.id.listNewSoft);
		// Titles come from the adapters' row data, not from drawn views, so lists that are hidden
		// can be checked as well.
		assertEquals(Arrays.asList("Star Notes", "Quick Scanner", "Weather Pal", "Block Puzzle"), AppHost.titles(listRecommend));
		assertEquals(Arrays.asList("Star Notes", "Music Box", "City Bus", "Star Racer"), AppHost.titles(listMustHas));
		assertEquals(Arrays.asList("Quick Scanner", "Video Lite", "City Bus", "Word Quest"), AppHost.titles(listNewSoft));

		// Clicking a radio shows its list and hides the one shown before; only the two lists
		// involved in each switch are checked.
		home.findViewById(R.id.radioMustHasSoft).performClick();
		assertEquals(View.VISIBLE, listMustHas.getVisibility());
		assertEquals(View.GONE, listRecommend.getVisibility());
		home.findViewById(R.id.radioNewSoft).performClick();
		assertEquals(View.VISIBLE, listNewSoft.getVisibility());
		assertEquals(View.GONE, listMustHas.getVisibility());

		// Back undoes the radio switches in reverse order, from new-soft to must-have and then to
		// recommend, instead of leaving the tab.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(((RadioButton) home.findViewById(R.id.radioMustHasSoft)).isChecked());
		assertEquals(View.VISIBLE, listMustHas.getVisibility());
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(((RadioButton) home.findViewById(R.id.radioRecommendSoft)).isChecked());
		assertEquals(View.VISIBLE, listRecommend.getVisibility());
		assertEquals(View.GONE, listNewSoft.getVisibility());
	}

	@Test
	public void failedLoadShowsRefreshWhichLoadsOnceTheServerIsUp() throws Exception {
		// store() runs before the port is broken, so the server exists and AppHost.m_iPort holds
		// the port that serverUp restores; start() calls store() again, but it creates the server
		// only once.
		AppHost.store();
		// Nothing listens on port 1 of the loopback proxy host, so every list request fails.
		System.setProperty("http.proxyPort", "1");
		EvrovikMainTab main = (EvrovikMainTab) AppHost.start();
		HomePage home = main.GetHomePage();
		View refreshDiv = home.m_RecommendSoftListFooterView.findViewById(R.id.homefooterrefreshdiv);
		// On failure the footer shows its refresh area and the adapter stays empty.
		AppHost.idleUntil(() -> refreshDiv.getVisibility() == View.VISIBLE);
		assertEquals(0, home.m_RecommendSoftListAdapter.getCount());

		// Called directly here, not only as the @After method, so the refresh click below reaches
		// the live store.
		serverUp();
		home.m_RecommendSoftListFooterView.findViewById(R.id.homepagerefreshbtn).performClick();
		// The store serves four recommended rows, and after a successful load the refresh area is
		// hidden again.
		AppHost.idleUntil(() -> home.m_RecommendSoftListAdapter.getCount() == 4);
		assertEquals(View.GONE, refreshDiv.getVisibility());
	}

	@Test
	public void listJsonThatCannotBeReadIsNotOk() {
		// A body that is not JSON, a state other than ok, and a result row that lacks fields each
		// give m_isOk false.
		assertFalse(CommonOperation.GetApkListFromJson("<html>502 Bad Gateway</html>").m_isOk);
		assertFalse(CommonOperation.GetApkListFromJson("{\"state\":\"error\"}").m_isOk);
		assertFalse(CommonOperation.GetApkListFromJson("{\"state\":\"ok\",\"totalpage\":\"1\",\"result\":[{\"colapkid\":\"1\"}]}").m_isOk);
		// Leading whitespace in the body and spaces or case in the state value are tolerated: an
		// empty result array with state " OK " still counts as ok, and the total page is kept as
		// the string "2".
		ApkListResut result = CommonOperation.GetApkListFromJson(" {\"state\":\" OK \",\"totalpage\":\"2\",\"result\":[]}");
		assertTrue(result.m_isOk);
		assertEquals("2", result.strTotalPage);
	}
}
