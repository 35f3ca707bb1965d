/*
 * Plays a phone against DoorbellLocalServer over a real socket. The test sends a frame made of a
 * DoorbellProtocol.Head followed by an encoded search request, reads back a head and a response
 * body, and checks the fields and that the server recorded the searcher's address. A second test
 * round-trips SearchResp through code and parse and parses hand-written XML, showing that an
 * empty, null or unparseable field sets err to -1.
 */
package com.ralvavel.doorbell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** The doorbell side of the LAN search (TCP 8062) and the DoorbellProtocol frames. */
@RunWith(RobolectricTestRunner.class)
public class LanServerTest {
	/**
	 * Encodes and then parses, so err and the fields show what survives a round trip.
	 */
	private static DoorbellProtocol.SearchResp resp(String name, String mac) {
		DoorbellProtocol.SearchResp r = new DoorbellProtocol.SearchResp();
		r.servername = name;
		r.mac = mac;
		r.serverport = 9168;
		r.serverStatus = 1;
		return DoorbellProtocol.parseSearchResp(DoorbellProtocol.codeSearchResp(r));
	}

	@Test
	public void answersASearchFrameAndKeepsTheSearcher() throws Exception {
		// a doorbell: its identity and its Wi-Fi address
		DoorbellEigine.getInstance().getConfigurationService().putString(NgnConfigurationEntry.IDENTITY_IMPI, "201800000003");
		LocalCallTest.wifiIp("127.0.0.2");
		// Created before the server, so the search history read at the end exists.
		DoorbellSearchResultMgr.createInstance(App.app());
		DoorbellLocalServer server = DoorbellLocalServer.createServer(App.app());
		server.start();
		DoorbellProtocol.SearchReq req = new DoorbellProtocol.SearchReq();
		req.name = "phone";
		req.mac = "02:00:00:00:00:01";
		req.localSipPort = 9168;
		byte[] body = DoorbellProtocol.codeSearchReq(req).getBytes(StandardCharsets.UTF_8);
		DoorbellProtocol.Head head = new DoorbellProtocol.Head();
		head.command = DoorbellProtocol.PROTOCOL_SEARCH_REQ;
		head.len = body.length;
		// head.getLen() is the header size and head.len is the body length, so the frame is the
		// header followed directly by the body.
		byte[] frame = new byte[head.getLen() + body.length];
		head.code(frame, 0);
		System.arraycopy(body, 0, frame, head.getLen(), body.length);
		try (Socket s = new Socket("127.0.0.2", DoorbellLocalServer.LOCAL_LISTEN_PORT)) {
			s.getOutputStream().write(frame);
			DataInputStream in = new DataInputStream(s.getInputStream());
			// The reply is read in two steps, the fixed header and then head.len body bytes;
			// decoding into the same head overwrites command, version and length.
			byte[] got = new byte[head.getLen()];
			in.readFully(got);
			head.decode(got, 0);
			assertEquals(DoorbellProtocol.PROTOCOL_SEARCH_RESP, head.command);
			// The version field keeps its trailing NUL.
			assertEquals("1.0\0", head.verssion);
			got = new byte[head.len];
			in.readFully(got);
			DoorbellProtocol.SearchResp rsp = DoorbellProtocol.parseSearchResp(new String(got, StandardCharsets.UTF_8));
			assertEquals(0, rsp.err);
			assertEquals("201800000003", rsp.servername);
			assertEquals("888888", rsp.mac);
			assertEquals(DoorbellLocalServer.LOCAL_SIP_PORT, rsp.serverport);
			assertEquals(1, rsp.serverStatus);
		} finally {
			// Stopped in finally, so the listening port is freed even when an assertion fails.
			server.stop();
		}
		assertArrayEquals(new int[] { Tools.StringIpToInt("127.0.0.1") }, DoorbellSearchResultMgr.getInstance().getSearchHistroyLocalIps());
	}

	@Test
	public void rejectsFramesWithAnEmptyOrUnreadableField() {
		// Only the first response has every field filled and readable; an empty server name or a
		// null mac makes parsing report -1.
		assertEquals(0, resp("201800000001", "135790").err);
		assertEquals(-1, resp("", "135790").err);
		assertEquals(-1, resp("201800000001", null).err);
		assertEquals(-1, DoorbellProtocol.parseSearchResp("<searchreq><servername>MjAx</servername></searchreq>").err);
		// A sipport that is not a number makes request parsing fail in the same way.
		assertEquals(-1, DoorbellProtocol.parseSearchReq("<searchreq><name>a</name><sipport>x</sipport></searchreq>").err);
	}
}
