/*
 * Opens the FAQ and the manual from About and checks their WebViews. The FAQ loads its English
 * page, keeps followed links in the same view, and on a load error shows the no-network text in
 * its title. The manual loads its English index, shows its close control only once history exists,
 * and its back control steps back through history before it finishes the screen.
 */
package com.ralvavel.doorbell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.calvetro.call.R;
import com.ralvavel.doorbell.screen.DoorbellScreenInstruction;
import com.ralvavel.doorbell.screen.DoorbellScreenQuestion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The FAQ and the manual, WebViews opened from About (an English phone). */
@RunWith(RobolectricTestRunner.class)
public class HelpPagesTest {
	@Test
	public void showsTheFaqAndWalksTheManual() {
		Activity about = AccountTest.about(AccountTest.start());
		App.click(about, about.getString(R.string.doorbell_question));
		Activity faq = App.next(DoorbellScreenQuestion.class);
		WebView web = faq.findViewById(R.id.web_show_info_detail);
		assertEquals("http://127.0.0.1:8080/jspsmartupload/question_en.htm", shadowOf(web).getLastLoadedUrl());
		// Returning true means the client loads the link itself, as the last loaded URL then
		// shows.
		assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1:8080/jspsmartupload/question.htm"));
		assertEquals("http://127.0.0.1:8080/jspsmartupload/question.htm", shadowOf(web).getLastLoadedUrl());
		// A failed load replaces the title text instead of leaving the page blank.
		web.getWebViewClient().onReceivedError(web, -2, "unreachable", web.getUrl());
		assertEquals(faq.getString(R.string.string_toast_no_network), App.text(faq.findViewById(R.id.screen_home_texttitle1)));

		App.click(about, about.getString(R.string.doorbell_instruction));
		Activity manual = App.next(DoorbellScreenInstruction.class);
		web = manual.findViewById(R.id.web_show_info_detail);
		String home = "http://www.doorbell-help.example/VillaBell/en/index.html";
		assertEquals(home, shadowOf(web).getLastLoadedUrl());
		// With no history yet, there is nothing to close back to, so the control is hidden.
		assertEquals(View.INVISIBLE, manual.findViewById(R.id.screen_text_close).getVisibility());
		String link = "http://www.doorbell-help.example/VillaBell/en/wifi.html";
		web.getWebViewClient().shouldOverrideUrlLoading(web, link);
		assertEquals(link, shadowOf(web).getLastLoadedUrl());
		// the history a real WebView keeps (Robolectric's keeps none of its own)
		shadowOf(web).pushEntryToHistory(home);
		shadowOf(web).pushEntryToHistory(link);
		assertEquals(View.VISIBLE, manual.findViewById(R.id.screen_text_close).getVisibility());
		// The first back returns to the index and keeps the screen; the second, with no history
		// left, finishes it.
		App.click(manual, R.id.screen_text_back);
		assertEquals(home, web.getUrl());
		assertFalse(manual.isFinishing());
		App.click(manual, R.id.screen_text_back);
		assertTrue(manual.isFinishing());
	}
}
