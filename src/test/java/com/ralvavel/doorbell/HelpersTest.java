/*
 * Pins small helpers to concrete inputs and outputs. It covers FileIcons' choice of icon,
 * SectorMenu's location and open state, size, time and IPv4 conversions in NumTool, Tools and both
 * TimeUtil classes, and listing and saving files. File cases use a JUnit TemporaryFolder, so each
 * test gets a fresh directory.
 */
package com.ralvavel.doorbell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.calvetro.call.R;
import com.lanvofen.filebrowser.views.FileIcons;
import com.lanvofen.filebrowser.views.FileListCellData;
import com.ralvavel.doorbell.screen.SectorMenu;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import cn.lanvofen.utils.NumTool;

/** The rules of the small helpers. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Returns the resource id Robolectric recorded for the chosen drawable, so icons compare as
	 * plain ints.
	 */
	private int icon(File f) {
		return shadowOf(FileIcons.getFileIcon(App.app(), new FileListCellData(f))).getCreatedFromResId();
	}

	@Test
	public void fileIconsFollowTheFileType() throws Exception {
		// A directory named like an image still gets the folder icon, so the directory check comes
		// before the extension; b.JPEG shows that extension matching ignores case.
		assertEquals(R.drawable.dir, icon(tmp.newFolder("a.jpeg")));
		assertEquals(R.drawable.idle_icon, icon(tmp.newFile("b.JPEG")));
		assertEquals(R.drawable.idle_icon, icon(tmp.newFile("c.mp4")));
		assertEquals(R.drawable.word, icon(tmp.newFile("d.docx")));
		assertEquals(R.drawable.png, icon(tmp.newFile("e.mp3")));
		assertEquals(R.drawable.file, icon(tmp.newFile("f")));
	}

	@Test
	public void sectorMenuOpensClosesAndKeepsAKnownLocation() {
		View[] clicked = new View[1];
		// The listener records which item was clicked, so the share click can be checked against
		// it.
		SectorMenu menu = new SectorMenu(App.app(), null, v -> clicked[0] = v);
		assertEquals(SectorMenu.MENU_LOCATION_UPPER_RIGHT, menu.getLocation());
		menu.setLocation(SectorMenu.MENU_LOCATION_LOWER_LEFT);
		// 90 is not one of the location constants and is ignored, so the lower-left location set
		// just before stays.
		menu.setLocation(90);
		assertEquals(SectorMenu.MENU_LOCATION_LOWER_LEFT, menu.getLocation());
		menu.showSectorMenu();
		assertTrue(menu.isShow());
		menu.community_expand_menu_share.performClick();
		assertEquals(menu.community_expand_menu_share, clicked[0]);
		menu.closeSectorMenu();
		assertFalse(menu.isShow());
	}

	@Test
	public void numbersTimesAndAddresses() {
		// 1572864 is 1.5 × 1048576, giving 1.5; 1048575 is one byte short of 1 MB and gives 0.99,
		// not 1.0, so results are cut to two decimals rather than rounded; 1535 / 1024 ≈ 1.499
		// gives 1.49 the same way.
		assertEquals(1.5, NumTool.bytesToMB(1572864), 0);
		assertEquals(0.99, NumTool.bytesToMB(1048575), 0);
		assertEquals(1.49, NumTool.bytesToKB(1535), 0);
		assertEquals("1.0K 1.5M 500B", Tools.formatSize(1536) + " " + Tools.formatSize(1572864) + " " + Tools.formatSize(500));

		// Both TimeUtil classes must return today's date in the yyyy_MM_dd form built here.
		String day = new SimpleDateFormat("yyyy_MM_dd").format(new Date());
		assertEquals(day, cn.lanvofen.utils.TimeUtil.getCurrentDateString());
		assertEquals(day, org.fenvavia.utils.TimeUtil.getCurrentDateString());
		assertTrue(cn.lanvofen.utils.TimeUtil.getCurrentTimeString().matches("\\d\\d_\\d\\d_\\d\\d"));
		assertTrue(org.fenvavia.utils.TimeUtil.getCurrentDateTimeString().matches(day + " \\d\\d:\\d\\d:\\d\\d"));
		// Pads to two digits: 5 becomes "05", and 12 stays "12".
		assertEquals("05 12", cn.lanvofen.utils.TimeUtil.timeFormat(5) + " " + org.fenvavia.utils.TimeUtil.timeFormat(12));

		int ip = Tools.StringIpToInt("192.168.1.5");
		assertEquals("192.168.1.5", Tools.localIpToString(ip));
		assertEquals(ip, Tools.intNetToLocal(0x0501A8C0));
		assertEquals(ip, Tools.netIpBytesToInt(new byte[] { (byte) 192, (byte) 168, 1, 5 }));
		assertTrue(Tools.isSameLocalNetwork(ip, Tools.StringIpToInt("192.168.1.200")));
		assertFalse(Tools.isSameLocalNetwork(ip, Tools.StringIpToInt("192.168.2.5")));
		// "1280X720" splits at X into width then height; getCharStr keeps the text before '-';
		// getFilePathFromUrl joins the directory with the URL's last path segment.
		assertArrayEquals(new int[] { 1280, 720 }, Tools.parseResolution("1280X720"));
		assertEquals("ab", Tools.getCharStr("ab-c"));
		assertEquals("/sdcard/a.apk", Tools.getFilePathFromUrl("/sdcard", "http://host/x/a.apk"));
	}

	@Test
	public void filePathsAreFilteredAndSorted() throws Exception {
		File dir = tmp.newFolder("ring");
		for (String name : new String[] { "b.mp3", "a.mp3", "c.wav" }) {
			new File(dir, name).createNewFile();
		}
		// A directory named d.mp3 checks that listing skips directories even when the suffix
		// matches.
		new File(dir, "d.mp3").mkdir();
		String[] want = { new File(dir, "a.mp3").getAbsolutePath(), new File(dir, "b.mp3").getAbsolutePath() };
		// b.mp3 was created before a.mp3 yet comes second, so results are sorted; c.wav and the
		// d.mp3 directory are left out, and both Tools classes agree.
		assertArrayEquals(want, cn.lanvofen.utils.Tools.getFilePaths(dir.getPath(), ".mp3"));
		assertArrayEquals(want, Tools.getFilePaths(dir.getPath(), ".mp3"));
		// No match, or a missing directory, gives null rather than an empty array.
		assertNull(Tools.getFilePaths(dir.getPath(), ".ogg"));
		assertNull(cn.lanvofen.utils.Tools.getFilePaths(dir.getPath() + "/none", ".mp3"));
		assertEquals("a.mp3 ", cn.lanvofen.utils.Tools.getFileName(want[0]) + " " + Tools.getFileName("a.mp3"));

		File pic = new File(dir, "p.jpeg");
		// saveFile writes the bytes and returns the absolute path; with a null file it returns
		// null.
		assertEquals(pic.getAbsolutePath(), cn.lanvofen.utils.Tools.saveFile(new byte[] { 1, 2 }, pic));
		assertArrayEquals(new byte[] { 1, 2 }, Files.readAllBytes(pic.toPath()));
		assertNull(cn.lanvofen.utils.Tools.saveFile(new byte[] { 1 }, null));
	}
}
